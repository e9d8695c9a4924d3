package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventUploadRetryTest extends ServerTestBase {

    @BeforeClass
    public static void configureServer() throws Exception {
        // Every upload fails until the status is switched below.
        server.setStatus(503);
    }

    @Test
    public void eventStaysStoredUntilTheServerTakesIt() throws Exception {
        KeevaStore store = Core.getInstance().getStore();
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, new JSONObject().put("ad_hash", "r1").put("ad_type", 4));
        assertTrue(SdkTestSupport.runUntil(() -> stored(store)));
        SdkTestSupport.settle(); // the upload fails
        assertTrue(stored(store));
        assertTrue(server.getEvents().isEmpty());
        // A second view over the same store and prefix, used to read what is waiting to be sent.
        EventStore events = new EventStore("EventUploadRetryTest", "event:", store);
        Set<StoredEvent> read = new HashSet<>(events.getEvents(100));
        // Reading does not remove or duplicate entries; the count of one relies on equal
        // StoredEvents.
        read.addAll(events.getEvents(100)); // read back again: the same events
        assertEquals(1, read.size());

        server.setStatus(200);
        // With the server accepting again, going to the background should start an upload.
        Robolectric.buildActivity(Activity.class).setup().pause().stop(); // the app goes to the background

        // The event must both reach the server and be removed from the store.
        assertTrue(SdkTestSupport.runUntil(() -> !server.getEvents().isEmpty() && !stored(store)));
        assertEquals("ad_displayed", server.getEvents().get(0).getJSONObject("envelope").getString("name"));
        assertEquals(0, server.getRejected());
    }

    private static boolean stored(KeevaStore store) {
        // Matches the quoted event name anywhere in the stored values, whatever their layout.
        return store.getAll("event:%").values().toString().contains("\"ad_displayed\"");
    }
}
