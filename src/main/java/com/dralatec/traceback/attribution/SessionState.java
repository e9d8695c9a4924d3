/*
 * Holds process-wide session settings in one lazily created instance: user and session ids, base
 * URL, key name, trace id, an enabled flag, and fixed cookie, token and secret values. Callers
 * reach it through getInstance, and the setters overwrite fields without checks. composeKey
 * prefixes keys with the current user id. A private decode helper maps strings through a character
 * table, two characters at a time.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

public class SessionState {
	
	private static SessionState instance = null;
	public static SessionState getInstance() {
		// The class lock guards creation, so concurrent first calls build a single instance.
		synchronized (SessionState.class) {
			if (instance == null) {
				instance = new SessionState();
			}
		}        
        return instance;
    }
	
	/**
	 * 유저 아이디
	 */
	private String userId = "traceback-anonymous-user";
	
	/**
	 * 세션 아이디
	 */
	private String sessionId = "traceback-session-none";

	private String keyName = null;

	private String cookie = "tb_cookie_value";

	private String token = "tb_secured";
	
	private String secret = "tracebacksecret";
	
	/**
	 * BASE URL
	 */
	private String baseUrl =  "";

	/**
	 * TRACE ID
	 */
	private String traceId = "default";

	private boolean enabled = true;
	
	/**
	 * 인스턴스 생성자
	 */
	private SessionState(){}
	
	
	public final void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public final boolean hasBaseUrl() {
		// A null URL and the empty default both count as having no base URL.
		return (!TextUtils.isEmpty(baseUrl));
	}

	public final String composeKey(String key) {
		// Null parts become empty: user "u1" with key "k" gives "u1:k", and a null key gives
		// "u1:".
		return (userId != null ? userId : "") + ":" + (key != null ? key : "");
	}

	public final String getUserId() {
		return this.userId;
	}
	
	public final String getSessionId() {
		return (this.sessionId);
	}
	
	public final void setUserId(String userId) {
		this.userId = userId;
	}
	
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	public final String getBaseUrl() {
		return (this.baseUrl);
	}


	public final String getKeyName() {
		return(this.keyName);
	}


	public final void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public final String getCookie() {
		return (this.cookie);
	}

	public final String getToken() {
		return this.token;
	}
	
	public final String getSecret() {
		return this.secret;
	}

	public final String getTraceId() {
		return this.traceId;
	}

	public final void setTraceId(String id) {
		this.traceId = id;
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	private static char[] alphabet = {};
	private static char keyChar = 6;

	// Decodes an obfuscated string constant by substituting its characters pairwise through the alphabet table.
	private static String decode(byte key, String string, int length) {
		// string must hold at least length chars, because output is sized from length rather than
		// from the string.
		char[] chars = string != null ? string.toCharArray() : null;
		
		char[] alpha = alphabet;
		char finalKeyChar = keyChar;

		char[] output = new char[length];
		// With an odd length the last char is only shifted down by key, so for length 5 output[4]
		// is set here and the loop handles pairs 0-1 and 2-3.
		if (length % 2 != 0) {
			length--;
			output[length] = (char) (chars[length] - key);
		}
		
		if (length > 1) {
			for (int index = 0; index < length; index += 2) {
				char first = chars[index];
				char second = chars[index + 1];
				// Equal chars in a pair are only shifted down by key; with key 1, a doubled 'b'
				// becomes two 'a'.
				if (first == second) {
					output[index] = (char) (first - key);
					output[index + 1] = (char) (second - key);
				} else {
					// Each char yields a quotient and a remainder against keyChar, and the branch
					// below depends on which of them match within the pair.
					int firstQuotient = MathUtils.divide(first, finalKeyChar);
					
					int firstRemainder = MathUtils.remainder(first, finalKeyChar);
					
					int secondQuotient = MathUtils.divide(second, finalKeyChar);
					
					int secondRemainder = MathUtils.remainder(second, finalKeyChar);
					if (firstRemainder == secondRemainder) {
						// When the remainders match, the quotients pass through wrapIndex and are
						// recombined with the unchanged remainders.
						int firstWrapped = MathUtils.wrapIndex(firstQuotient, finalKeyChar);

						int secondWrapped = MathUtils.wrapIndex(secondQuotient, finalKeyChar);
						
						int firstIndex = MathUtils.scaleAdd(firstWrapped, firstRemainder, finalKeyChar);
						
						int secondIndex = MathUtils.scaleAdd(secondWrapped, secondRemainder, finalKeyChar);
						
						output[index] = alpha[firstIndex];
						output[index + 1] = alpha[secondIndex];
					} else if (firstQuotient == secondQuotient) {
						// When the quotients match, the remainders are wrapped instead.
						int firstWrapped = MathUtils.wrapIndex(firstRemainder, finalKeyChar);

						int secondWrapped = MathUtils.wrapIndex(secondRemainder, finalKeyChar);

						int firstIndex = MathUtils.scaleAdd(firstQuotient, firstWrapped, finalKeyChar);
						
						int secondIndex = MathUtils.scaleAdd(secondQuotient, secondWrapped, finalKeyChar);
						
						output[index] = alpha[firstIndex];
						output[index + 1] = alpha[secondIndex];
					} else {
						// When neither matches, the two chars swap remainders and keep their
						// quotients.
						int firstIndex = MathUtils.scaleAdd(firstQuotient, secondRemainder, finalKeyChar);
						
						int secondIndex = MathUtils.scaleAdd(secondQuotient, firstRemainder, finalKeyChar);
						
						output[index] = alpha[firstIndex];
						output[index + 1] = alpha[secondIndex];
					}
				}
			}
		}
		return new String(output);
	}
}
