// Stand-in for AdColony's SDK class com.adcolony.sdk.AdColonyInterstitialListener: only what Traceback calls.
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial interstitial);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial interstitial) {
    }

    public void onClosed(AdColonyInterstitial interstitial) {
    }

    public void onIAPEvent(AdColonyInterstitial interstitial, String productId, int engagementType) {
    }

    public void onExpiring(AdColonyInterstitial interstitial) {
    }

    public void onLeftApplication(AdColonyInterstitial interstitial) {
    }

    public void onClicked(AdColonyInterstitial interstitial) {
    }

    public void onAudioStopped(AdColonyInterstitial interstitial) {
    }

    public void onAudioStarted(AdColonyInterstitial interstitial) {
    }
}
