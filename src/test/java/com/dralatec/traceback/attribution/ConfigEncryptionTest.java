package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigEncryptionTest extends ServerTestBase {

    @BeforeClass
    public static void configureServer() throws Exception {
        // Every request fails until the test switches the status, so the first event stays stored
        // on the device.
        server.setStatus(503);
    }

    @Test
    public void eventsAreStoredAndSentAfterAConfigTurnsEncryptionOn() throws Exception {
        // The first config fetch must have failed before the event is posted, so that event is
        // stored without encryption.
        assertTrue(server.awaitConfigRequests(1, 10000));
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, new JSONObject().put("ad_hash", "e-1").put("ad_type", 1));
        SdkTestSupport.settle();

        // The retried fetch gets a config that turns encryption on; the broadcast is what starts
        // the retry.
        server.setConfig(new JSONObject().put("encrypt", true));
        server.setStatus(200);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(SdkTestSupport.runUntil(() -> Core.getInstance().isEncryptionEnabled()));
        // The event stored before encryption was on still gets sent.
        assertNotNull(event("ad_displayed", 0));

        // Uploads fail again, so the next event stays in the encrypted store, where it can be
        // counted.
        server.setStatus(503);
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, new JSONObject().put("ad_hash", "e-2").put("ad_type", 1));
        // Opens the store keyed by the session token, which is where events go while encryption is
        // on.
        KeevaStore secure = new KeevaStore(SessionState.getInstance().getToken(), "");
        assertTrue(SdkTestSupport.runUntil(() -> secure.countEntries("event:%") == 1)); // the one stored while encryption was on
        server.setStatus(200);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(event("ad_displayed", 1));
        assertEquals(2, adEvents().size());
        assertTrue(SdkTestSupport.runUntil(() -> secure.countEntries("event:%") == 0)); // sent, so removed there too
        // Nothing sent after the switch was refused by the server.
        assertEquals(0, server.getRejected());
    }
}
