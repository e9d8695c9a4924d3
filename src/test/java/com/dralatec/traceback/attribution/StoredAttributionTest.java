package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.Test;

public class StoredAttributionTest extends AttributionTestBase {

    @Test
    public void storedAttributionIsReportedOnceWithTheAppsFlyerId() throws Exception {
        String referrer = "utm_source=newsfeed&utm_campaign=spring";
        // Saved before the SDK's start-up tasks run, so the start-up has to pick it up from
        // storage.
        AttributionTracker.saveAttributionData(app(), referrer); // before the SDK's start-up tasks run

        JSONObject data = await("install", "referrer", referrer);
        assertEquals("newsfeed", data.getString("utm_source"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app()), data.getString("af_id"));
        // The saved data is removed once reported, so it is reported only once.
        assertFalse(AttributionTracker.hasAttributionData(app()));
    }
}
