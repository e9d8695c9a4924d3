package com.mimenix.tmas.reactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.attribution.Core;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTestBase {

    @BeforeClass
    public static void configureServer() throws Exception {
        server.setConfig(new JSONObject().put("max_value_length", 64));
    }

    @Test
    public void appStartFetchesAndAppliesTheConfig() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // At least one config request must come within ten seconds.
        assertTrue(server.awaitConfigRequests(1, 10000));
        // The limit applies once the response is parsed, so the test waits instead of checking at
        // once.
        assertTrue(SdkTestSupport.runUntil(() -> Core.getInstance().getConfig().getMaxValueLength() == 64));
        assertEquals(0, server.getRejected());
        // the README's start command shows this
        System.out.println("Server received " + server.getConfigRequests() + " config request(s), events "
                + server.getEvents() + ", logs " + server.getLogs());
    }
}
