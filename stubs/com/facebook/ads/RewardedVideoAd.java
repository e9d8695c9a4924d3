// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.RewardedVideoAd: loadAdFromBid (the
// bid payload is the ad's HTML) and show(). Like the SDK it listens for the ad's local broadcast
// "<closed action>:<unique id>", and stops listening then.
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.internal.DisplayAdController;

import java.util.UUID;

public class RewardedVideoAd implements Ad {
    static final String ACTION_CLOSED = "com.facebook.ads.rewarded_video.closed";

    private final Context context;
    private final String uniqueId = UUID.randomUUID().toString();
    private final DisplayAdController controller;
    private String markup;

    public RewardedVideoAd(Context context, String placementId) {
        this.context = context.getApplicationContext();
        controller = new DisplayAdController(this, placementId);
    }

    @Override
    public String getPlacementId() {
        return controller.getPlacementId();
    }

    public void loadAdFromBid(String bidPayload) {
        markup = bidPayload;
        IntentFilter filter = new IntentFilter(ACTION_CLOSED + ':' + uniqueId);
        LocalBroadcastManager.getInstance(context).registerReceiver(new EventReceiver(uniqueId, this), filter);
    }

    public boolean show() {
        if (markup == null) {
            return false;
        }
        Intent intent = new Intent(context, AudienceNetworkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AudienceNetworkActivity.VIEW_TYPE, AudienceNetworkActivity.Type.REWARDED_VIDEO);
        intent.putExtra(AudienceNetworkActivity.AUDIENCE_NETWORK_UNIQUE_ID_EXTRA, uniqueId);
        intent.putExtra(AudienceNetworkActivity.MARKUP, markup);
        context.startActivity(intent);
        return true;
    }

    // Holds the ad's unique id and the ad (Traceback reads both by type from the registered receivers).
    static final class EventReceiver extends BroadcastReceiver {
        private final String uniqueId;
        private final RewardedVideoAd ad;

        EventReceiver(String uniqueId, RewardedVideoAd ad) {
            this.uniqueId = uniqueId;
            this.ad = ad;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
