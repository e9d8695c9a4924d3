package com.dralatec.traceback.integrations.facebookan;

import static com.dralatec.traceback.integrations.facebookan.InterstitialEndToEndTest.sdk;
import static com.mimenix.tmas.reactor.SdkTestSupport.close;
import static com.mimenix.tmas.reactor.SdkTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.dralatec.traceback.Advertising;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.RewardedVideoAd;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudienceNetworkViewTypesTest extends ServerTestBase {

    /**
     * This throws a NullPointerException when the n-th event of that name never came.
     */
    private static JSONObject data(String name, int n) throws Exception {
        return event(name, n).getJSONObject("data");
    }

    /**
     * This opens the activity with only a view type and no ad shown, for types that no ad in these
     * tests leads to.
     */
    private static ActivityController<AudienceNetworkActivity> open(AudienceNetworkActivity.Type type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudienceNetworkActivity.class)
                .putExtra(AudienceNetworkActivity.VIEW_TYPE, type);
        return Robolectric.buildActivity(AudienceNetworkActivity.class, intent).setup();
    }

    @Test
    public void viewTypesGiveTheAdTypeAndItsEvents() throws Exception {
        // a rewarded video: started, completed, closed; its receiver is gone after the close
        RewardedVideoAd rewarded = new RewardedVideoAd(RuntimeEnvironment.getApplication(), "1111_2222");
        rewarded.loadAdFromBid(InterstitialEndToEndTest.MARKUP);
        rewarded.show();
        ActivityController<AudienceNetworkActivity> shown = started(AudienceNetworkActivity.class);
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), data("ad_displayed", 0).getInt("ad_type"));
        // The impression broadcast is what gives video_started, carrying the rewarded ad's
        // placement id.
        sdk(shown.get(), "com.facebook.ads.rewarded_video.ad_impression");
        assertEquals("1111_2222", data("video_started", 0).getString("placementId"));
        sdk(shown.get(), "com.facebook.ads.rewarded_video.completed");
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), data("video_completed", 0).getInt("ad_type"));
        close(shown);
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), data("ad_closed", 0).getInt("ad_type"));
        // The activity was destroyed by the close, so this broadcast reaches no receiver and no
        // second video_completed comes.
        sdk(shown.get(), "com.facebook.ads.rewarded_video.completed");
        assertNull(event("video_completed", 1));

        // a full screen video
        close(open(AudienceNetworkActivity.Type.FULL_SCREEN_VIDEO));
        // FULL_SCREEN_VIDEO is reported as VIDEO, at index 1 because the rewarded ad's display is
        // at index 0.
        assertEquals(Advertising.AdType.VIDEO.getValue(), data("ad_displayed", 1).getInt("ad_type"));

        // a native interstitial: its data comes from the ad's data objects
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication(), "3333_4444");
        ad.loadAdFromBid("https://example.com/click?link=https%3A%2F%2Fexample.com%2Fapp");
        ad.show();
        close(started(AudienceNetworkActivity.class));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), data("ad_displayed", 2).getInt("ad_type"));
        // Index 1, because an earlier imp_extra in this test holds index 0; event() returns null
        // otherwise.
        JSONObject extra = data("imp_extra", 1);
        assertEquals("https://example.com/click?link=https%3A%2F%2Fexample.com%2Fapp", extra.getString("destination_url"));
        // final_url is the link parameter of the destination, URL-decoded.
        assertEquals("https://example.com/app", extra.getString("final_url"));

        // the in-app browser
        close(open(AudienceNetworkActivity.Type.BROWSER));
        // The browser view type gives brw_ events, not ad events.
        assertNotNull(event("brw_displayed", 0));
        assertNotNull(event("brw_closed", 0));
    }
}
