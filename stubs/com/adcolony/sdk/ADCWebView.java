// Stand-in for AdColony's web view (obfuscated in the SDK): it shows the ad's page and keeps the ad's
// JSON (with its "info" object), as AdColony's web view keeps the message that created it.
package com.adcolony.sdk;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

class ADCWebView extends WebView {
    private final JSONObject ad;

    ADCWebView(Context context, JSONObject ad) {
        super(context);
        this.ad = ad;
    }
}
