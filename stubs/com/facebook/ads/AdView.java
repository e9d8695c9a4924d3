// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.AdView: a banner, only what
// Traceback calls, and loadAdFromBid, which shows the ad's HTML (the bid payload) in a web view; a link
// that the page follows is the ad's click.
package com.facebook.ads;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.DisplayAdController;

public class AdView extends RelativeLayout implements Ad {
    private final DisplayAdController controller;
    // The listener that was set; Traceback finds it by its type.
    private AdListener adListener;

    public AdView(Context context, String placementId) {
        super(context);
        controller = new DisplayAdController(this, placementId);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    @Override
    public String getPlacementId() {
        return controller.getPlacementId();
    }

    public void loadAdFromBid(String bidPayload) {
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (adListener != null) {
                    adListener.onAdClicked(AdView.this);
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, bidPayload, "text/html", "UTF-8", null);
        removeAllViews();
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (adListener != null) {
            adListener.onAdLoaded(this);
        }
    }
}
