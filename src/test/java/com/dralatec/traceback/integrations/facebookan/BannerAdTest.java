package com.dralatec.traceback.integrations.facebookan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dralatec.traceback.Advertising;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends ServerTestBase {
    /**
     * It is shared as both the page's link and the reported destination_url, so the click and
     * display assertions compare against one string.
     */
    static final String HREF = "https://www.facebook.com/ads/click?link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.example.game";

    @Test
    public void bannerDisplayAndClicksReachTheServer() throws Exception {
        List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity, "1234_5678");
        adView.setAdListener(new AdListener() {
            public void onError(Ad ad, AdError adError) { calls.add("error"); }
            public void onAdLoaded(Ad ad) { calls.add("loaded"); }
            public void onAdClicked(Ad ad) { calls.add("clicked"); }
            public void onLoggingImpression(Ad ad) { calls.add("impression"); }
        });
        adView.loadAdFromBid("<html><body><a href='" + HREF + "'>Play</a></body></html>");
        activity.setContentView(adView);
        WebView webView = (WebView) adView.getChildAt(0);
        // pageSends calls the chrome client, so nothing may be sent until the tracker has
        // installed it.
        assertTrue(SdkTestSupport.runUntil(() -> webView.getWebChromeClient() != null));
        // The script the tracker injected carries the label that pageSends must use.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'fb_an_banner_ads'"));

        // the page's part: the script reports the ad's URLs, then the link is clicked
        SdkTestSupport.pageSends(webView, "fb_an_banner_ads", "data", new JSONObject()
                .put("destination_url", HREF)
                .put("final_url", "https://play.google.com/store/apps/details?id=com.example.game"));
        // Display waits on the page's data, because the envelope carries destination_url and
        // final_url from it.
        assertTrue(SdkTestSupport.runUntil(() -> !envelopes("ad_displayed").isEmpty()));
        JSONObject display = envelopes("ad_displayed").get(0).getJSONObject("data");
        assertEquals(Advertising.AdType.BANNER.getValue(), display.getInt("ad_type"));
        assertEquals("1234_5678", display.getString("placementId"));
        assertEquals(HREF, display.getString("destination_url"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", display.getString("final_url"));

        // a click that only the SDK's listener saw
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, HREF);
        assertTrue(SdkTestSupport.runUntil(() -> envelopes("ad_clicked").size() == 1));
        assertEquals("al", envelopes("ad_clicked").get(0).getJSONObject("data").getString("click_source"));

        // a click that the page reported too is sent once
        SdkTestSupport.pageSends(webView, "fb_an_banner_ads", "click", new JSONObject().put("click_url", HREF).put("click_source", "js"));
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, HREF);
        assertTrue(SdkTestSupport.runUntil(() -> envelopes("ad_clicked").size() == 2));
        // The settle gives a duplicate click time to arrive before the count is checked.
        SdkTestSupport.settle();
        assertEquals(2, envelopes("ad_clicked").size());
        assertEquals("js", envelopes("ad_clicked").get(1).getJSONObject("data").getString("click_source"));
        // The app listener hears each navigation but no impression.
        assertEquals(List.of("loaded", "clicked", "clicked"), calls);
    }
}
