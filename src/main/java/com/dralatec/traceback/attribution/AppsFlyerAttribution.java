/*
 * Forwards install attribution data from the AppsFlyer SDK to Core, and can also attach the
 * AppsFlyer id to outgoing JSON. scheduleAttributionSetup first swaps AppsFlyer's conversion
 * listener for a wrapper, using reflection on the AppsFlyerLib instance. A delayed fallback then
 * polls the stored referrer or cached attribution JSON. Both paths end in sendAttributionData, and
 * the shared conversionDone flag stops any further sends after the first one returns.
 * registrationAttempted gates the fallback, so the fallback only runs after the listener step has
 * succeeded.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppsFlyerAttribution {

	/**
	 * Set only after Core.sendAttribution returns, so a send that throws leaves it false and a
	 * later callback or retry can try again.
	 */
	private static boolean conversionDone = false;
	private static boolean registrationAttempted = false;
	/**
	 * Counts fallback attempts across reposts of the same runnable; it is incremented before each
	 * attempt.
	 */
	private static int retryCount = 0;
    private static long xorKey = 7359323906271834175L;
    private static char[] xorTable = new char[]{};

	public static void addAppsFlyerUid(Context context, JSONObject kvData) {
		try {
            // The id comes from fetchAppsFlyerUid, which returns null when the SDK call fails.
            kvData.put("af_id", fetchAppsFlyerUid(context));
		} catch (JSONException e) {
			LogUtils.LogError("AppsFlyerAttribution", "Cannot add the AppsFlyer id", e);
        }
	}

    /**
     * Any Throwable from the SDK is reported to the integration error channel and turned into a
     * null result instead of being thrown.
     */
    private static String fetchAppsFlyerUid(Context context) {
        String result = null;

        try {
            result = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        } catch(Throwable e) {
            IntegrationUtils.sendErrorForIntegration("AppsFlyerAttribution",
                    "Cannot get the AppsFlyer id",
                    "AppsFlyer",
                    e);
        }

        return result;
    }

	public static void scheduleAttributionSetup(final Context context) {
		// Posted before the delayed fallback on the same main looper, so registration runs first
		// and sets registrationAttempted when it succeeds.
		new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
			@Override public void safeRun() {
				registerConversionListener(context);
			}
		});
		
		new Handler(Looper.getMainLooper()).postDelayed(new SafeRunnable() {
			@Override public void safeRun() {
				// If registration failed the fallback never runs; if the listener already
				// delivered data there is nothing to do.
				if (!registrationAttempted || conversionDone) {
					return;
				}
				
				try {
					retryCount++;
					sendAttributionData(fetchReferrerMap(context));
				} catch (Exception e) {
					// Only a RuntimeException leads to a retry; fetchReferrerMap throws one when
					// no referrer source is available yet.
					if (!(e instanceof RuntimeException)) {
						return;
					}
					
					// retryCount is incremented before this check, so attempts run at counts 1 to
					// 20, five seconds apart; the 20th failure posts nothing more.
					if (retryCount < 20) { // Max number of retries.
						// Retry. Referrer isn't ready yet.
						new Handler().postDelayed(this, 5000);
					}
				}
			}
		}, 5000);
	}

	/**
	 * Example: "pid=fb&c=sale&af_prt=ag&x" gives campaign=sale, agency=ag, x=null, install_time
	 * and af_status=Non-organic, and media_source is dropped because af_prt was present.
	 */
	private static Map<String, String> parseReferrer(Context context, String referrer) {
		Map<String, String> res = new LinkedHashMap<>();
		String[] keyValuePairs = referrer.split("&");
		boolean doDelete = false;
		for (String keyValueStr : keyValuePairs) {
			String key;
			String value = null;

            int i = keyValueStr.indexOf("=");
			// A pair with no '=' or with '=' at index 0 uses the whole text as its key.
			if (i > 0) {
                key = keyValueStr.substring(0, i);
			} else {
				key = keyValueStr;
			}

			// The test uses the raw key, but the map holds renamed keys, so a repeated "c" or
			// "pid" is renamed again and its later value wins.
			if (!res.containsKey(key)) {
				if ("c".equals(key)) {

                        key = "campaign";

				} else if ("pid".equals(key)) {
                    key = "media_source";
                } else if ("af_prt".equals(key)) {
                    key = "agency";
                    doDelete = true;
                }

				// Fixes the key's position in the LinkedHashMap at first sight; the put below
				// overwrites the placeholder value.
				res.put(key, new String());

			}

			// The value stays null when there is no '=' or nothing follows it, so the map can hold
			// null values.
			if (i > 0) {
                if ((keyValueStr.length() > i + 1)) {
					value = keyValueStr.substring(i + 1);
				}
			}
			
			res.put(key, value);
		}
		
		// Add the first install time if missing.
		try {
			if (!res.containsKey("install_time")) {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				long firstInstallTime = pInfo.firstInstallTime;
				// Uses the device's default time zone and locale; if the package lookup fails,
				// install_time is left out.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				res.put("install_time", dateFormat.format(new Date(firstInstallTime)));
			}
		} catch (Exception e) {
			// nothing to do here.
		}

		// Add a default value if the key is missing.
		if (!res.containsKey("af_status")) {
            res.put("af_status", "Non-organic");

        }

		// Applied after parsing, so media_source is removed whatever order pid and af_prt came in.
		if (doDelete) {
			res.remove("media_source");
		}

		return res;
	}

	private static Map<String, String> parseJsonMap(String jsonStr) {
		Map<String, String> res = new HashMap<>();

		JSONObject jObject;
        Iterator<?> keys;
        try {
            jObject = new JSONObject(jsonStr);
            keys = jObject.keys();
        } catch (JSONException e) {
            // Malformed JSON returns null, and that null is passed on to sendAttributionData.
            return null;
        }

        while (true) {
            try {
                if (!keys.hasNext()) break;
                String key = (String) keys.next();
                // The "iscache" entry is skipped; each other value is read with getString, so only
                // its string form is kept.
                if (!Arrays.asList("iscache").contains(key))
                {
                    res.put(key, jObject.getString(key));

                }
            } catch (JSONException e) {
                return null;
            }
        }

		return res;
	}

	private static void registerConversionListener(final Context context) {
		try {
			// Looks up AppsFlyer's listener field by type, which does not depend on the field's
			// name.
			Field conversionListenerField = IntegrationUtils.getFirstFieldOfType(
					AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
			conversionListenerField.setAccessible(true);
			AppsFlyerConversionListener origListener = (AppsFlyerConversionListener) conversionListenerField
					.get(AppsFlyerLib.getInstance());
			// A listener that is already wrapped is not wrapped a second time, so each conversion
			// event is handled once.
			if (origListener instanceof ConversionListenerWrapper) {
				registrationAttempted = true;
				return;
			}

			// The original listener, which may be null, stays inside the wrapper so the app still
			// gets its callbacks.
			AppsFlyerLib.getInstance().registerConversionListener(context,
					new ConversionListenerWrapper(origListener));

			registrationAttempted = true;
		} catch (Throwable e) {
			IntegrationUtils.sendErrorForIntegration(
                    "AppsFlyerAttribution",
                    "Listener registration failed",
                    "AppsFlyer",
                    e);
		}
	}

	// Tries fetching referrer from actual referrer, SharedPreferences and parse from JSON.
	private static Map fetchReferrerMap(Context context) throws RuntimeException {

        SharedPreferences preferences;
        String referrerStr;

        preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        referrerStr = AppsFlyerProperties.getInstance().getReferrer(context);

        // A referrer counts only if it contains af_tranid; otherwise the cached attribution JSON
        // is tried.
        if (referrerStr != null && (referrerStr.length() > 0) &&
                (referrerStr.contains("af_tranid"))) {
            return parseReferrer(context, referrerStr);
        }

		// Try the shared preferences.
		String sharedPrefsStr = preferences.getString("attributionId", null);
		
		if (sharedPrefsStr != null && (sharedPrefsStr.length() > 0)) {
			return parseJsonMap(sharedPrefsStr);
		}
		
		// No source is ready yet; the scheduled fallback catches this and retries.
		throw new RuntimeException();
	}

	
	private static void sendAttributionData(Map map) {
		// Tagged "af", with the current AppsFlyer id, which may be null.
		Core.getInstance().sendAttribution("af", map, AppsFlyerAttribution.fetchAppsFlyerUid(Core.getInstance().getContext()));
		conversionDone = true;
	}

    // Decodes an obfuscated string from the character table.
    private static String decodeString(char key, int offset, int length) {
        char[] dst = new char[length];
        for (int index = 0; index < length; index++) {
            dst[index] = (char) (xorTable[offset + index] ^ index * xorKey ^ key);
        }
        return new String(dst);
    }

    static final class ConversionListenerWrapper implements AppsFlyerConversionListener {
        private static char keyD = 26414;
        private static char keyB = 50152;
        private static char keyC = 23899;
        private static char keyA = 10561;

        private AppsFlyerConversionListener wrappedListener;

        ConversionListenerWrapper(AppsFlyerConversionListener wrappedListener) {
            this.wrappedListener = wrappedListener;
        }

        @Override
        public final void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            try {
                // Skips the send once the fallback or an earlier callback has completed it, while
                // still forwarding to the wrapped listener.
                if (!conversionDone) {
                    sendAttributionData(conversionData);
                }
            } catch (Throwable e) {
                // A failed send is logged, not rethrown, so the wrapped listener below still
                // receives the data.
                TraceLogger.logError("ConversionListenerWrapper",
                        "Cannot send AppsFlyer attribution",
                        e,
                        false);
            }

            if (wrappedListener != null) {
                wrappedListener.onInstallConversionDataLoaded(conversionData);

            }
        }

        @Override
        public final void onInstallConversionFailure(String errorMessage) {
            // The remaining callbacks only pass through to the original listener, if there is one.
            if (wrappedListener != null) {
                wrappedListener.onInstallConversionFailure(errorMessage);
            }
        }

        @Override
        public final void onAppOpenAttribution(Map<String, String> conversionData) {
            if (wrappedListener != null) {
                wrappedListener.onAppOpenAttribution(conversionData);
            }
        }

        @Override
        public final void onAttributionFailure(String errorMessage) {
            if (wrappedListener != null) {
                wrappedListener.onAttributionFailure(errorMessage);
            }
        }

        private static String unscramble(String str) {
            char[] data = null;
            if (str != null) {
                data = str.toCharArray();
            }

            char[] tmp = new char[data.length];
            char[] dBlk = new char[2];

            for (int i = 0; i < data.length; i = i + 2) {
                dBlk[0] = data[i];
                dBlk[1] = data[i + 1];
                TeaDecipher.decryptBlock(dBlk, keyD, keyB, keyA, keyC);
                tmp[i] = dBlk[0];
                tmp[i + 1] = dBlk[1];
            }

            // The first decoded char holds the string length.
            int len = (int) tmp[0];
            return new String(tmp, 1, len);
        }
    }
}
