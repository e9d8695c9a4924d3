package com.dralatec.traceback.integrations.facebookan;

import static com.mimenix.tmas.reactor.SdkTestSupport.close;
import static com.mimenix.tmas.reactor.SdkTestSupport.pageSends;
import static com.mimenix.tmas.reactor.SdkTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.Advertising;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialEndToEndTest extends ServerTestBase {
    /**
     * Clicks use the fbad scheme, and the page reports the same string as click_url.
     */
    static final String LINK = "fbad://fbad/open?link=https%3A%2F%2Fexample.com%2Fapp";
    static final String MARKUP = "<html><body><a href=\"" + LINK + "\">Install</a></body></html>";

    /** The page sends what the loaded script sends, through the chrome client that the tracker installed. */
    static void page(Activity activity, String kind, JSONObject data) {
        // The tracker's WebView is assumed to be the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        pageSends(webView, "fb_an_interstitial", kind, data);
    }

    /** The SDK broadcasts what happened to the ad shown in the activity. */
    static void sdk(Activity activity, String action) {
        // The id suffix restricts the broadcast to receivers of the ad shown in this activity.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action + ':'
                + activity.getIntent().getStringExtra(AudienceNetworkActivity.AUDIENCE_NETWORK_UNIQUE_ID_EXTRA)));
    }

    @Test
    public void interstitialDisplayDataClickAndCloseReachTheServer() throws Exception {
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication(), "1234_5678");
        ad.loadAdFromBid(MARKUP);
        ad.show();
        ActivityController<AudienceNetworkActivity> shown = started(AudienceNetworkActivity.class);

        JSONObject display = event("ad_displayed", 0);
        assertNotNull(display);
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), display.getJSONObject("data").getInt("ad_type"));
        assertEquals("1234_5678", display.getJSONObject("data").getString("placementId"));
        // siv and ext.iv are checked against fixed strings, so these lines change whenever either
        // version changes.
        assertEquals("4.28.1", display.getJSONObject("data").getString("siv"));
        assertEquals("facebook", display.getJSONObject("ext").getString("integration"));
        assertEquals("2.3.5", display.getJSONObject("ext").getString("iv"));

        JSONObject data = event("imp_extra", 0).getJSONObject("data");
        // destination_url keeps the link as given, still encoded; final_url is its link parameter,
        // decoded.
        assertEquals("fbad://fbad/open?link=https%3A%2F%2Fexample.com%2Fapp", data.getString("destination_url"));
        assertEquals("https://example.com/app", data.getString("final_url"));

        // A click reported by the page alone is enough to send ad_clicked with the ad's placement.
        page(shown.get(), "click", new JSONObject().put("click_url", LINK).put("click_source", "js"));
        JSONObject click = event("ad_clicked", 0).getJSONObject("data");
        assertEquals(LINK, click.getString("click_url"));
        assertEquals("1234_5678", click.getString("placementId"));

        close(shown);
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), event("ad_closed", 0).getJSONObject("data").getInt("ad_type"));
    }
}
