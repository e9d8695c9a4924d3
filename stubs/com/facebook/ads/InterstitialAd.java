// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.InterstitialAd: only what Traceback
// calls, and loadAdFromBid (the bid payload is the ad's HTML, or the link of a native ad) and show(). Like
// the SDK it hears what happens to the ad through local broadcasts "<action>:<unique id>" and tells its listener.
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.internal.AdDataBundle;
import com.facebook.ads.internal.DisplayAdController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InterstitialAd implements Ad {
    static final String ACTION_DISPLAYED = "com.facebook.ads.interstitial.displayed";
    static final String ACTION_DISMISSED = "com.facebook.ads.interstitial.dismissed";
    static final String ACTION_CLICKED = "com.facebook.ads.interstitial.clicked";
    private static final Map<String, InterstitialAd> shownAds = new HashMap<>();

    private final Context context;
    private final String uniqueId = UUID.randomUUID().toString();
    private final DisplayAdController controller;
    // The listener that was set; Traceback finds it by its type.
    private InterstitialAdListener adListener;
    private EventReceiver receiver;
    private String markup;

    public InterstitialAd(Context context, String placementId) {
        this.context = context.getApplicationContext();
        controller = new DisplayAdController(this, placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        adListener = listener;
    }

    @Override
    public String getPlacementId() {
        return controller.getPlacementId();
    }

    public void loadAdFromBid(String bidPayload) {
        markup = bidPayload;
        if (receiver == null) {
            receiver = new EventReceiver(uniqueId, this);
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {ACTION_DISPLAYED, ACTION_DISMISSED, ACTION_CLICKED}) {
                filter.addAction(action + ':' + uniqueId);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
        if (adListener != null) {
            adListener.onAdLoaded(this);
        }
    }

    public boolean show() {
        if (markup == null) {
            return false;
        }
        synchronized (shownAds) {
            shownAds.put(uniqueId, this);
        }
        Intent intent = new Intent(context, AudienceNetworkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AudienceNetworkActivity.AUDIENCE_NETWORK_UNIQUE_ID_EXTRA, uniqueId);
        if (markup.startsWith("<")) {
            intent.putExtra(AudienceNetworkActivity.VIEW_TYPE, AudienceNetworkActivity.Type.INTERSTITIAL_WEB_VIEW);
            intent.putExtra(AudienceNetworkActivity.MARKUP, markup);
        } else {
            intent.putExtra(AudienceNetworkActivity.VIEW_TYPE, AudienceNetworkActivity.Type.INTERSTITIAL_NATIVE_IMAGE);
            intent.putExtra(AudienceNetworkActivity.AD_DATA_BUNDLE, new AdDataBundle(markup));
        }
        context.startActivity(intent);
        return true;
    }

    // The ad that show() started the activity for; handed over once.
    static InterstitialAd takeShownAd(String uniqueId) {
        synchronized (shownAds) {
            return shownAds.remove(uniqueId);
        }
    }

    static void broadcast(Context context, String action, String uniqueId) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action + ':' + uniqueId));
    }

    // Holds the ad's unique id and the ad (Traceback reads both by type from the registered receivers).
    static final class EventReceiver extends BroadcastReceiver {
        private final String uniqueId;
        private final InterstitialAd ad;

        EventReceiver(String uniqueId, InterstitialAd ad) {
            this.uniqueId = uniqueId;
            this.ad = ad;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            InterstitialAdListener listener = ad.adListener;
            if (listener == null) {
                return;
            }
            switch (action.substring(0, action.lastIndexOf(':'))) {
                case ACTION_DISPLAYED:
                    listener.onInterstitialDisplayed(ad);
                    break;
                case ACTION_DISMISSED:
                    listener.onInterstitialDismissed(ad);
                    break;
                case ACTION_CLICKED:
                    listener.onAdClicked(ad);
                    break;
                default:
                    break;
            }
        }
    }
}
