package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dralatec.traceback.LocalEventConsts;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchedViewTest extends ServerTestBase {

    @Test
    public void watchedViewAddedToAWindowIsDisplayed() throws Exception {
        WebViewAds ads = new WebViewAds(true);
        // A plain Activity, which is not tracked; only the AdView is watched.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        SdkTestSupport.runUntil(() -> true);
        // No event until an AdView is added, even with the activity set up.
        assertTrue(ads.events.isEmpty());

        WebViewAds.AdView adView = new WebViewAds.AdView(activity);
        // Adding the view to a window-attached layout is what makes it count as displayed.
        layout.addView(adView);
        assertTrue(SdkTestSupport.runUntil(() -> !ads.events.isEmpty()));
        assertEquals(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, ads.events.get(0));
        // The event's first argument is the AdView's WebView.
        assertSame(adView.webView, ads.params.get(0)[0]);
    }
}
