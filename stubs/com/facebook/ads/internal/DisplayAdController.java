// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.internal.DisplayAdController: only what
// Traceback reads. Each ad has one; it holds the ad's placement id, the listener it tells when the ad loaded,
// and the static map of the views that native ads were registered with (Traceback finds them by type and
// replaces the map with its own).
package com.facebook.ads.internal;

import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class DisplayAdController {
    private static WeakHashMap<View, WeakReference<DisplayAdController>> registeredViews = new WeakHashMap<>();

    private final Ad ad;
    private final String placementId;
    // The listener told when the ad loaded; Traceback finds it by its type.
    private AdListener adListener;

    public DisplayAdController(Ad ad, String placementId) {
        this.ad = ad;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void adLoaded() {
        if (adListener != null) {
            adListener.onAdLoaded(ad);
        }
    }

    public void registerView(View view) {
        registeredViews.put(view, new WeakReference<>(this));
    }
}
