// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.AudienceNetworkActivity: the activity
// that shows an interstitial or a rewarded video. It reads the extras that show() puts, shows the markup in
// a web view, and broadcasts an interstitial's "displayed" when created, and "dismissed" (a rewarded
// video: "closed") when destroyed. A rewarded video's player is played by the caller.
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AudienceNetworkActivity extends Activity {
    public static final String VIEW_TYPE = "viewType";
    public static final String AUDIENCE_NETWORK_UNIQUE_ID_EXTRA = "uniqueId";
    public static final String MARKUP = "markup";
    public static final String AD_DATA_BUNDLE = "ad_data_bundle";

    // The kinds of ad the activity shows; the VIEW_TYPE extra holds one of them.
    public enum Type {
        DISPLAY,
        VIDEO,
        REWARDED_VIDEO,
        NATIVE,
        BROWSER,
        INTERSTITIAL_WEB_VIEW,
        INTERSTITIAL_OLD_NATIVE_VIDEO,
        INTERSTITIAL_NATIVE_VIDEO,
        INTERSTITIAL_NATIVE_IMAGE,
        INTERSTITIAL_NATIVE_CAROUSEL,
        FULL_SCREEN_VIDEO
    }

    // The ad being shown; Traceback finds it by its type.
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uniqueId = getIntent().getStringExtra(AUDIENCE_NETWORK_UNIQUE_ID_EXTRA);
        ad = InterstitialAd.takeShownAd(uniqueId);
        WebView webView = new WebView(this);
        String markup = getIntent().getStringExtra(MARKUP);
        if (markup != null) {
            webView.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null);
        }
        setContentView(webView);
        if (!isRewarded()) {
            InterstitialAd.broadcast(this, InterstitialAd.ACTION_DISPLAYED, uniqueId);
        }
    }

    @Override
    protected void onDestroy() {
        InterstitialAd.broadcast(this, isRewarded() ? RewardedVideoAd.ACTION_CLOSED : InterstitialAd.ACTION_DISMISSED,
                getIntent().getStringExtra(AUDIENCE_NETWORK_UNIQUE_ID_EXTRA));
        super.onDestroy();
    }

    private boolean isRewarded() {
        return Type.REWARDED_VIDEO == getIntent().getSerializableExtra(VIEW_TYPE);
    }
}
