// Stand-in for Facebook Audience Network's SDK interface com.facebook.ads.NativeAdListener: only what Traceback calls.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
