package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventNamesTest extends ServerTestBase {

    @Test
    public void eachLocalAdEventBecomesOneServerEvent() throws Exception {
        // Each local ad event constant and the server event name it should become. The browser
        // events are shortened to brw_.
        String[][] names = {
            {LocalEventConsts.EVENT_AD_DISPLAYED, "ad_displayed"}, {LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, "ad_displayed_cancel"},
            {LocalEventConsts.EVENT_IMP_EXTRA, "imp_extra"}, {LocalEventConsts.EVENT_AD_CREDITED, "ad_credited"},
            {LocalEventConsts.EVENT_AD_REWARDED, "ad_rewarded"}, {LocalEventConsts.EVENT_AD_CLICKED, "ad_clicked"},
            {LocalEventConsts.EVENT_AD_COLLAPSED, "ad_collapsed"}, {LocalEventConsts.EVENT_AD_EXPANDED, "ad_expanded"},
            {LocalEventConsts.EVENT_I_CLICKED, "i_clicked"}, {LocalEventConsts.EVENT_CLICK_EXTRA, "click_extra"},
            {LocalEventConsts.EVENT_AD_CLOSED, "ad_closed"}, {LocalEventConsts.EVENT_VIDEO_STARTED, "video_started"},
            {LocalEventConsts.EVENT_VIDEO_SKIPPED, "video_skipped"}, {LocalEventConsts.EVENT_VIDEO_COMPLETED, "video_completed"},
            {LocalEventConsts.EVENT_BROWSER_DISPLAYED, "brw_displayed"}, {LocalEventConsts.EVENT_BROWSER_CLICKED, "brw_clicked"},
            {LocalEventConsts.EVENT_BROWSER_CLOSED, "brw_closed"}};
        List<String> expected = new ArrayList<>();
        for (String[] name : names) {
            // Every event shares one ad hash, yet each different name still gives its own server
            // event.
            LocalEventManager.post(name[0], new JSONObject().put("ad_hash", "v1").put("ad_type", 3));
            expected.add(name[1]);
        }

        // Using >= means a surplus event doesn't stall the wait. settle then lets any extra arrive
        // so the exact comparison below would catch it.
        assertTrue(SdkTestSupport.runUntil(() -> received().size() >= names.length));
        SdkTestSupport.settle(); // no more come
        List<String> received = received();
        // Sorted because arrival order is not what this test checks.
        Collections.sort(expected);
        Collections.sort(received);
        assertEquals(expected, received);
        assertEquals(0, server.getRejected());
    }

    /** The names of the ad events that the server received. */
    private static List<String> received() {
        List<String> result = new ArrayList<>();
        for (JSONObject envelope : adEvents()) {
            result.add(envelope.optString("name"));
        }
        return result;
    }
}
