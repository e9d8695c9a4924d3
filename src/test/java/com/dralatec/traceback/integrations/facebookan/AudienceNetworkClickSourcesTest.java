package com.dralatec.traceback.integrations.facebookan;

import static com.dralatec.traceback.integrations.facebookan.InterstitialEndToEndTest.page;
import static com.dralatec.traceback.integrations.facebookan.InterstitialEndToEndTest.sdk;
import static com.mimenix.tmas.reactor.SdkTestSupport.close;
import static com.mimenix.tmas.reactor.SdkTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudienceNetworkClickSourcesTest extends ServerTestBase {
    /**
     * sdk() sends this action with ':' and the activity's unique id appended.
     */
    private static final String CLICKED = "com.facebook.ads.interstitial.clicked";

    private static ActivityController<AudienceNetworkActivity> show(String bid, InterstitialAdListener listener) {
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication(), "1234_5678");
        ad.setAdListener(listener);
        ad.loadAdFromBid(bid);
        ad.show();
        return started(AudienceNetworkActivity.class);
    }

    /**
     * The click_source of the n-th ad_clicked envelope; this fails with a NullPointerException if
     * fewer than n + 1 clicks came.
     */
    private static String source(int n) throws Exception {
        return event("ad_clicked", n).getJSONObject("data").getString("click_source");
    }

    @Test
    public void eachClickIsSentOnceWithItsSource() throws Exception {
        // the page: a market link is not a click, nor is the SDK's broadcast after it; an ad link is, once
        ActivityController<AudienceNetworkActivity> shown = show(InterstitialEndToEndTest.MARKUP, null);
        // A market link opened from the page is not sent as a click.
        page(shown.get(), "click", new JSONObject().put("click_url", "https://play.google.com/store/apps/details?id=com.example"));
        sdk(shown.get(), CLICKED);
        page(shown.get(), "click", new JSONObject().put("click_url", InterstitialEndToEndTest.LINK).put("click_source", "js"));
        // This broadcast follows a click the page already reported, so it adds no ad_clicked; the
        // next one, at index 1, comes from the second ad.
        sdk(shown.get(), CLICKED);
        assertEquals("js", source(0));
        close(shown);

        // the SDK's broadcast alone
        shown = show(InterstitialEndToEndTest.MARKUP, null);
        sdk(shown.get(), CLICKED);
        // With no report from the page, the broadcast itself is the click, tagged "br".
        assertEquals("br", source(1));
        close(shown);

        // a native interstitial: the app's listener is wrapped and still told; a click is sent once
        List<String> calls = new ArrayList<>();
        // A bid that is a click URL rather than markup gives the native interstitial, whose clicks
        // are tagged "al".
        shown = show("https://example.com/click?link=https%3A%2F%2Fexample.com%2Fapp", new InterstitialAdListener() {
            public void onInterstitialDisplayed(Ad ad) { calls.add("displayed"); }
            public void onInterstitialDismissed(Ad ad) { calls.add("dismissed"); }
            public void onError(Ad ad, AdError adError) { calls.add("error"); }
            public void onAdLoaded(Ad ad) { calls.add("loaded"); }
            public void onAdClicked(Ad ad) { calls.add("clicked"); }
            public void onLoggingImpression(Ad ad) { calls.add("impression"); }
        });
        // This waits for the display so that the broadcasts reach an ad already shown.
        event("ad_displayed", 2);
        sdk(shown.get(), CLICKED);
        sdk(shown.get(), CLICKED);
        assertEquals("al", source(2));
        close(shown);
        event("ad_closed", 2);
        assertNull(event("ad_clicked", 3));
        // The wrapped app listener still hears both clicks, though only one was sent; it never
        // hears an impression here.
        assertEquals(List.of("loaded", "displayed", "clicked", "clicked", "dismissed"), calls);
    }
}
