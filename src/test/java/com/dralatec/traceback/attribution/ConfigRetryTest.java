package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRetryTest extends ServerTestBase {

    @BeforeClass
    public static void configureServer() throws Exception {
        // This config is served only after the status turns 200; until then every fetch fails.
        server.setConfig(new JSONObject().put("max_value_length", 32));
        server.setStatus(503);
    }

    @Test
    public void failedFetchIsRetriedWhenTheNetworkConnects() throws Exception {
        assertTrue(server.awaitConfigRequests(1, 10000));
        SdkTestSupport.settle(); // the SDK reads the failure, then waits for the network
        // Exactly one request: a failed fetch is not retried until the network changes.
        assertEquals(1, server.getConfigRequests());

        server.setStatus(200);
        // The broadcast is what starts the retry.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(SdkTestSupport.runUntil(() -> Core.getInstance().getConfig().getMaxValueLength() == 32));
        // Two in all: the broadcast caused exactly one more fetch.
        assertEquals(2, server.getConfigRequests());
    }
}
