// Stand-in for AppsFlyer's SDK class com.appsflyer.AppsFlyerLib: only what Traceback calls, and
// deliverConversionData: AppsFlyer's servers send the conversion data; here the app or a test gives it.
// Like the SDK, it keeps the data as JSON in its preferences and tells the registered listener.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerLib {
    static final String PREFS_NAME = "appsflyer-data";
    private static final String UID_KEY = "uid";
    private static final String CONVERSION_DATA_KEY = "attributionId";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    // The registered listener; Traceback finds it by its type.
    private AppsFlyerConversionListener conversionListener;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    // The id of this install, made on first use and kept.
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(UID_KEY, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            prefs.edit().putString(UID_KEY, uid).commit();
        }
        return uid;
    }

    public void deliverConversionData(Context context, Map<String, String> conversionData) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(CONVERSION_DATA_KEY, new JSONObject(conversionData).toString()).commit();
        if (conversionListener != null) {
            conversionListener.onInstallConversionDataLoaded(conversionData);
        }
    }
}
