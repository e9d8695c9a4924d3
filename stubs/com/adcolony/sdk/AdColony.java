// Stand-in for AdColony's SDK class com.adcolony.sdk.AdColony: only what Traceback calls, and the
// configure/requestInterstitial calls through which an app gets an interstitial for one of its zones.
package com.adcolony.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class AdColony {
    private static final String SDK_VERSION = "3.3.4";

    private static Context appContext;
    private static AdColonyAppOptions appOptions = new AdColonyAppOptions();
    private static final Map<String, AdColonyZone> zones = new HashMap<>();
    private static AdColonyRewardListener rewardListener;
    private static AdColonyInterstitial pendingInterstitial;

    private AdColony() {
    }

    public static boolean configure(Context context, AdColonyAppOptions options, String appId, String... zoneIds) {
        appContext = context.getApplicationContext();
        if (options != null) {
            appOptions = options;
        }
        for (String zoneId : zoneIds) {
            zones.putIfAbsent(zoneId, new AdColonyZone());
        }
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    // The zone configured under this id, or null.
    public static AdColonyZone getZone(String zoneId) {
        return zones.get(zoneId);
    }

    public static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    // Fills the request when the zone was configured.
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        AdColonyZone zone = zones.get(zoneId);
        if (zone == null) {
            listener.onRequestNotFilled(new AdColonyZone());
            return false;
        }
        listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
        return true;
    }

    static boolean show(AdColonyInterstitial interstitial) {
        if (appContext == null) {
            return false;
        }
        pendingInterstitial = interstitial;
        Intent intent = new Intent(appContext, AdColonyInterstitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
        return true;
    }

    // The interstitial that show() started the activity for; handed over once.
    static AdColonyInterstitial takePendingInterstitial() {
        AdColonyInterstitial interstitial = pendingInterstitial;
        pendingInterstitial = null;
        return interstitial;
    }
}
