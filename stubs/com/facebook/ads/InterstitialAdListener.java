// Stand-in for Facebook Audience Network's SDK interface com.facebook.ads.InterstitialAdListener: only what Traceback calls.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
