package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import com.kochava.base.Tracker;
import com.mimenix.tmas.reactor.SdkTestSupport;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class KochavaAttributionTest extends AttributionTestBase {
    /**
     * An array, so that the listener lambda can store what the app received.
     */
    private static final String[] appReceived = new String[1];

    @BeforeClass
    public static void configureKochava() {
        Tracker.configure(new Tracker.Configuration(null).setAttributionUpdateListener(a -> appReceived[0] = a));
    }

    @Test
    public void attributionReachesTheServerWithTheKochavaDeviceId() throws Exception {
        // Lets the app run once before the attribution is delivered.
        SdkTestSupport.runUntil(() -> true);
        String attribution = "{\"network\":\"newsfeed\"}";
        Tracker.deliverAttribution(attribution);

        // The kochava field holds the attribution string exactly as delivered.
        JSONObject data = await("attribution", "kochava", attribution);
        assertEquals(Tracker.getDeviceId(), data.getString("device_id"));
        // The app's own listener still gets the attribution.
        assertEquals(attribution, appReceived[0]);
    }
}
