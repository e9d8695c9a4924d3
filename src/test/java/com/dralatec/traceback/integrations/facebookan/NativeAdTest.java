package com.dralatec.traceback.integrations.facebookan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.internal.DisplayAdController;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends ServerTestBase {
    static final String LINK = "fbad://open_link?link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.example.game";

    /** A native ad whose app listener records its callbacks. */
    static NativeAd load(List<String> calls) {
        NativeAd ad = new NativeAd(RuntimeEnvironment.getApplication(), "1234_9999");
        ad.setAdListener(new NativeAdListener() {
            public void onMediaDownloaded(Ad ad) { calls.add("media"); }
            public void onError(Ad ad, AdError adError) { calls.add("error"); }
            public void onAdLoaded(Ad ad) { calls.add("loaded"); }
            public void onAdClicked(Ad ad) { calls.add("clicked"); }
            public void onLoggingImpression(Ad ad) { calls.add("impression"); }
        });
        return ad;
    }

    /**
     * This reads by reflection the first field of that type declared on the owner; a missing field
     * makes getFirstFieldOfType's result the failure.
     */
    static Object value(Object owner, Class type) throws IllegalAccessException {
        return IntegrationUtils.getFirstFieldOfType(owner, type).get(owner);
    }

    @Test
    public void nativeImpressionAndClickReachTheServer() throws Exception {
        // One looper turn, so that what App posted at start has run before the ad is made.
        SdkTestSupport.runUntil(() -> true);
        List<String> calls = new ArrayList<>();
        NativeAd ad = load(calls);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        ad.loadAdFromBid(LINK);
        // Registering the view is what logs the impression that leads to ad_displayed.
        ad.registerViewForInteraction(view);

        // both paths wrapped a listener of the ad: the NativeAdListener, and its controller's AdListener
        assertTrue(value(ad, NativeAdListener.class) instanceof NativeAdTracker.ListenerWrapper);
        assertTrue(value(value(ad, DisplayAdController.class), AdListener.class) instanceof NativeAdListenerPatcher.NativeAdListenerWrapper);

        assertTrue(SdkTestSupport.runUntil(() -> !envelopes("ad_displayed").isEmpty()));
        JSONObject display = envelopes("ad_displayed").get(0).getJSONObject("data");
        assertEquals(Advertising.AdType.NATIVE.getValue(), display.getInt("ad_type"));
        assertEquals("1234_9999", display.getString("placementId"));
        assertEquals(LINK, display.getString("destination_url"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", display.getString("final_url"));

        view.performClick();
        assertTrue(SdkTestSupport.runUntil(() -> !envelopes("ad_clicked").isEmpty()));
        // The settle lets a second click event from the other wrapper arrive before the counts are
        // checked.
        SdkTestSupport.settle();
        assertEquals(1, envelopes("ad_clicked").size());
        assertEquals(1, envelopes("ad_displayed").size());
        assertEquals(LINK, envelopes("ad_clicked").get(0).getJSONObject("data").getString("destination_url"));
        // Each app callback still comes once through the wrappers.
        assertEquals(List.of("loaded", "impression", "clicked"), calls);
    }
}
