// Stand-in for AdColony's SDK class com.adcolony.sdk.AdColonyInterstitialActivity: the activity that
// shows an interstitial (the zone's ad in AdColony's container). It tells the interstitial's listener
// when it opens and closes, and gives the zone's reward when a rewarded zone's video played to its end.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Bundle;

public class AdColonyInterstitialActivity extends Activity {
    // The interstitial being shown; Traceback finds it by its type.
    private AdColonyInterstitial interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitial = AdColony.takePendingInterstitial();
        AdColonyZone zone = interstitial != null ? AdColony.getZone(interstitial.getZoneID()) : null;
        setContentView(new ADCContainer(this, zone != null ? zone.getAd() : null));
        if (interstitial != null && interstitial.getListener() != null) {
            interstitial.getListener().onOpened(interstitial);
        }
    }

    void onVideoFinished() {
        AdColonyZone zone = interstitial != null ? AdColony.getZone(interstitial.getZoneID()) : null;
        AdColonyRewardListener rewardListener = AdColony.getRewardListener();
        if (zone != null && zone.isRewarded() && rewardListener != null) {
            rewardListener.onReward(new AdColonyReward(zone));
        }
    }

    @Override
    protected void onDestroy() {
        if (interstitial != null && interstitial.getListener() != null) {
            interstitial.getListener().onClosed(interstitial);
        }
        super.onDestroy();
    }
}
