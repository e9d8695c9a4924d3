// Stand-in for AppsFlyer's SDK class com.appsflyer.AppsFlyerProperties: only what Traceback calls, and
// setReferrer: Google Play gives the SDK the install referrer; here the app or a test gives it.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerProperties {
    private static final String REFERRER_KEY = "referrer";
    private static final AppsFlyerProperties instance = new AppsFlyerProperties();

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public String getReferrer(Context context) {
        return context.getSharedPreferences(AppsFlyerLib.PREFS_NAME, Context.MODE_PRIVATE).getString(REFERRER_KEY, null);
    }

    public void setReferrer(Context context, String referrer) {
        context.getSharedPreferences(AppsFlyerLib.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(REFERRER_KEY, referrer).commit();
    }
}
