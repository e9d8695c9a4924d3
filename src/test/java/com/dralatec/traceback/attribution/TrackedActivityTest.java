package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.LocalEventConsts;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackedActivityTest extends ServerTestBase {

    @Test
    public void adInATrackedActivityIsDisplayedClickedAndClosed() throws Exception {
        WebViewAds ads = new WebViewAds(false);
        ActivityController<WebViewAds.AdActivity> controller = Robolectric.buildActivity(WebViewAds.AdActivity.class).setup();
        WebViewAds.AdActivity activity = controller.get();
        assertTrue(SdkTestSupport.runUntil(() -> ads.events.size() == 1));
        assertEquals(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, ads.events.get(0));
        // The displayed event passes the WebView first and the activity second.
        assertSame(activity.webView, ads.params.get(0)[0]);
        assertSame(activity, ads.params.get(0)[1]);
        String hash = ads.data.get(0).getString(LocalEventConsts.EVENT_KEY_AD_HASH);

        // Page data gives the extra display event; a page click gives the click event.
        WebViewAds.pageSends(activity.webView, "data", new JSONObject().put(LocalEventConsts.EVENT_KEY_FINAL_URL, "https://example.com/"));
        WebViewAds.pageSends(activity.webView, "click", new JSONObject().put(LocalEventConsts.EVENT_KEY_CLICK_URL, "https://example.com/go"));
        // Finishing and stopping the activity gives the closed event.
        activity.finish();
        controller.pause().stop();
        // Four events: displayed, extra, clicked and closed.
        assertTrue(SdkTestSupport.runUntil(() -> ads.events.size() == 4));

        assertEquals(List.of(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA,
                LocalEventConsts.EVENT_INTG_AD_CLICKED, LocalEventConsts.EVENT_INTG_AD_CLOSED), ads.events);
        assertEquals("https://example.com/", ads.data.get(1).getString(LocalEventConsts.EVENT_KEY_FINAL_URL));
        assertEquals("https://example.com/go", ads.data.get(2).getString(LocalEventConsts.EVENT_KEY_CLICK_URL));
        // Every event of one ad carries the ad hash from its displayed event.
        for (JSONObject json : ads.data) {
            assertEquals(hash, json.getString(LocalEventConsts.EVENT_KEY_AD_HASH));
        }
    }
}
