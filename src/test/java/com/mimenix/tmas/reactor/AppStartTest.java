package com.mimenix.tmas.reactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.server.StandInServer;
import com.dralatec.traceback.attribution.Core;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer(new JSONObject().put("max_value_length", 64));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void appStartFetchesAndAppliesTheConfig() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(server.awaitConfigRequests(1, 10000));
        assertTrue(SdkTestSupport.runUntil(() -> Core.getInstance().getConfig().getMaxValueLength() == 64));
        System.out.println("Server received " + server.getConfigRequests() + " config request(s), "
                + server.getEvents().size() + " event(s): " + server.getEvents()
                + ", " + server.getLogs().size() + " log(s): " + server.getLogs());
        assertEquals(0, server.getRejected());
    }
}
