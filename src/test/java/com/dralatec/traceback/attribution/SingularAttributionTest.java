package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import com.mimenix.tmas.reactor.SdkTestSupport;

import java.util.HashMap;
import java.util.Map;

import net.singular.sdk.Singular;
import net.singular.sdk.SingularConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SingularAttributionTest extends AttributionTestBase {
    private static final Map<String, Object> appReceived = new HashMap<>();

    @BeforeClass
    public static void initSingular() {
        // The app's own attribution listener, which must keep receiving alongside Traceback.
        Singular.init(null, new SingularConfig("key", "secret").withSingularDeviceAttribution(appReceived::putAll));
    }

    @Test
    public void attributionReachesTheServer() throws Exception {
        SdkTestSupport.runUntil(() -> true);
        Map<String, Object> attribution = new HashMap<>();
        attribution.put("network", "newsfeed");
        Singular.deliverDeviceAttribution(attribution);

        JSONObject data = await("attribution", "provider", "singular");
        assertEquals("newsfeed", data.getString("network"));
        // The app's listener got the same map that was delivered.
        assertEquals(attribution, appReceived);
    }
}
