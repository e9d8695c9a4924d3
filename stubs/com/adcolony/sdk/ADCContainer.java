// Stand-in for AdColony's ad container (obfuscated in the SDK): the view that an interstitial shows,
// holding the ad's video views and web views in maps by id, as AdColony's container does.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.json.JSONObject;

class ADCContainer extends FrameLayout {
    private final HashMap<Integer, ADCVideoView> videoViews = new HashMap<>();
    private final HashMap<Integer, ADCWebView> webViews = new HashMap<>();

    ADCContainer(Context context, JSONObject ad) {
        super(context);
        videoViews.put(1, new ADCVideoView(context));
        webViews.put(2, new ADCWebView(context, ad));
        addView(videoViews.get(1));
        addView(webViews.get(2));
    }
}
