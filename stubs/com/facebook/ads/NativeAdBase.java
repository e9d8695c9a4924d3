// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.NativeAdBase: only what Traceback reads.
package com.facebook.ads;

import com.facebook.ads.internal.DisplayAdController;

public abstract class NativeAdBase implements Ad {
    // The ad's controller; Traceback finds the static map of registered views in its type.
    private final DisplayAdController controller;

    NativeAdBase(String placementId) {
        controller = new DisplayAdController(this, placementId);
    }

    @Override
    public String getPlacementId() {
        return controller.getPlacementId();
    }

    final DisplayAdController getController() {
        return controller;
    }
}
