package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdjustAttributionTest extends AttributionTestBase {

    /**
     * Delivered once, before any test runs.
     */
    @BeforeClass
    public static void giveAdjustItsAttribution() {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "newsfeed";
        attribution.adid = "adid-42";
        Adjust.deliverAttribution(attribution);
    }

    @Test
    public void attributionReachesTheServerWithTheAdjustId() throws Exception {
        // The server data is expected to carry the network unchanged and the adid as device_id,
        // under provider "adjust".
        JSONObject data = await("attribution", "provider", "adjust");
        assertEquals("newsfeed", data.getString("network"));
        assertEquals("adid-42", data.getString("device_id"));
    }
}
