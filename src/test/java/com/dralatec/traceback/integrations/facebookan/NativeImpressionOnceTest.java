package com.dralatec.traceback.integrations.facebookan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.View;

import com.dralatec.traceback.IntegrationUtils;
import com.facebook.ads.NativeAd;
import com.mimenix.tmas.reactor.App;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In a debuggable app, where NativeAdTracker finds NativeAdBase by its name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NativeImpressionOnceTest.DebuggableApp.class)
public class NativeImpressionOnceTest extends ServerTestBase {

    /**
     * The flag must be set before super.onCreate, so that App already sees a debuggable build when
     * it starts.
     */
    public static class DebuggableApp extends App {
        @Override
        public void onCreate() {
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

    @Test
    public void anImpressionLoggedTwiceIsSentOnce() throws Exception {
        // This guards that the test runs the non-production path it is named for.
        assertFalse(IntegrationUtils.isProductionBuild());
        SdkTestSupport.runUntil(() -> true);
        List<String> calls = new ArrayList<>();
        NativeAd ad = NativeAdTest.load(calls);
        ad.loadAdFromBid(NativeAdTest.LINK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        ad.registerViewForInteraction(view);
        // Registering twice logs the impression twice, as the calls show, yet ad_displayed must be
        // sent once.
        ad.registerViewForInteraction(view);
        view.performClick();

        assertTrue(SdkTestSupport.runUntil(() -> !envelopes("ad_clicked").isEmpty()));
        SdkTestSupport.settle();
        assertEquals(1, envelopes("ad_displayed").size());
        assertEquals(1, envelopes("ad_clicked").size());
        assertEquals(List.of("loaded", "impression", "impression", "clicked"), calls);
    }
}
