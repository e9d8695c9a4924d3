package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.LocalEventConsts;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RestoredActivityTest extends ServerTestBase {

    @Test
    public void restoredActivityIsNotShownTwice() throws Exception {
        WebViewAds ads = new WebViewAds(false);
        ActivityController<WebViewAds.AdActivity> controller = Robolectric.buildActivity(WebViewAds.AdActivity.class).setup();
        assertTrue(SdkTestSupport.runUntil(() -> ads.events.size() == 1));
        // The first display is sent normally.
        assertFalse(ads.data.get(0).has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT));

        // Recreating restores the activity from saved state; its display is reported again, but
        // marked so that it is not sent.
        controller.recreate();
        assertTrue(SdkTestSupport.runUntil(() -> ads.events.size() == 2));
        assertEquals(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, ads.events.get(1));
        assertTrue(ads.data.get(1).getBoolean(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT));
    }
}
