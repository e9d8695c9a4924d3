// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.NativeAd: only what Traceback reads,
// and the calls an app makes: loadAdFromBid (the bid payload is the ad's link) and
// registerViewForInteraction, after which a click on the view is the ad's click and the view's
// attachment to a window (or its registration while attached) its impression.
package com.facebook.ads;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class NativeAd extends NativeAdBase {
    // The views that native ads were registered with, as the SDK's older NativeAd kept them;
    // Traceback finds this static map by its type and replaces it with its own.
    private static WeakHashMap<View, WeakReference<NativeAd>> registeredAds = new WeakHashMap<>();
    // The listener that was set; Traceback finds it by its type.
    private NativeAdListener adListener;
    private Uri adLink;

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    // The listener gets the ad's clicks and impressions; its controller tells it when the ad loaded.
    public void setAdListener(NativeAdListener listener) {
        adListener = listener;
        getController().setAdListener(listener);
    }

    public void loadAdFromBid(String bidPayload) {
        adLink = Uri.parse(bidPayload);
        getController().adLoaded();
    }

    public void registerViewForInteraction(View view) {
        getController().registerView(view);
        registeredAds.put(view, new WeakReference<>(this));
        view.setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked(this);
            }
        });
        if (view.isAttachedToWindow()) {
            logImpression();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                attached.removeOnAttachStateChangeListener(this);
                logImpression();
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
            }
        });
    }

    private void logImpression() {
        if (adListener != null) {
            adListener.onLoggingImpression(this);
        }
    }
}
