package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSanitizerTruncationTest extends ServerTestBase {

    @BeforeClass
    public static void configureServer() throws Exception {
        server.setConfig(new JSONObject().put("max_value_length", 40));
    }

    @Test
    public void longValuesAreCutToTheConfiguredLength() throws Exception {
        // Waits until the config is applied, else the event could be cut at the default length.
        assertTrue(SdkTestSupport.runUntil(() -> Core.getInstance().getConfig().getMaxValueLength() == 40));
        String url = "https://www.example.com/" + "x".repeat(100);
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                new JSONObject().put("ad_hash", "t1").put("ad_type", 4).put("final_url", url));

        assertTrue(SdkTestSupport.runUntil(() -> !server.getEvents().isEmpty()));
        JSONObject envelope = server.getEvents().get(0).getJSONObject("envelope");
        assertEquals("ad_clicked", envelope.getString("name"));
        JSONObject data = envelope.getJSONObject("data");
        // The 124-character URL keeps its first 40 characters, then "...", 43 in all.
        assertEquals(url.substring(0, 40) + "...", data.getString("final_url"));
        // The advertiser id is the URL's host, which lies within the kept part.
        assertEquals("www.example.com", data.getString("advertiser_id"));
        assertEquals(0, server.getRejected());
    }
}
