/*
 * Acts as a field filter for IntegrationUtils. It accepts a reflected field only when its declared
 * type is JSONObject or a subtype, its value is non-null, and that JSON object has one particular
 * key.
 */
package com.dralatec.traceback.integrations.adcolony;

import com.dralatec.traceback.IntegrationUtils;

import org.json.JSONObject;

final class AdInfoFieldChecker implements IntegrationUtils.ObjectFieldChecker {

	private static char[] encodedChars = {'\uf466', '\ub41e', '\u7497', '\u351d'};
	private static long xorKey = -8082130739030310785L;

	private AdColonyIntegration owner;

	AdInfoFieldChecker(AdColonyIntegration integration) {
		owner = integration;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField objectField) {
		// The null check runs before the cast and the has() call, so a null field value returns
		// false instead of throwing.
		return (JSONObject.class.isAssignableFrom(objectField.getField().getType())) && objectField.getValue() != null &&
				((JSONObject)objectField.getValue()).has(decode(0, '\uf40f', 4).intern());
	}

	// Decodes an obfuscated string constant from encodedChars
	private static String decode(int offset, char mask, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Each char is XORed with the mask and with the low 16 bits of i times xorKey; offset
			// plus length must stay within encodedChars.
			chars[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ mask);
		}
		return new String(chars);
	}

}
