// Stand-in for Facebook Audience Network's SDK interface com.facebook.ads.AdListener: only what Traceback calls.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
