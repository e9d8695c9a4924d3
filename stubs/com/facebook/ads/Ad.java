// Stand-in for Facebook Audience Network's SDK interface com.facebook.ads.Ad: only what Traceback calls.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
