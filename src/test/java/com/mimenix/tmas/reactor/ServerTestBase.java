package com.mimenix.tmas.reactor;

import static org.junit.Assert.assertNotNull;

import com.dralatec.server.StandInServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test class whose App starts against its own stand-in server (a subclass's @BeforeClass may set its config). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * This is static and shared by every test in the class, so events from earlier tests stay
     * counted.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startStandInServer() throws Exception {
        // Subclasses' @BeforeClass methods run after this one and may replace the config before
        // App starts.
        server = SdkTestSupport.startServer(new JSONObject());
    }

    @AfterClass
    public static void stopStandInServer() {
        server.stop();
    }

    /** The envelopes of the events of this name that the server received, in the order they came. */
    protected static List<JSONObject> envelopes(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.getEvents()) {
            // Events with no envelope are skipped.
            JSONObject envelope = event.optJSONObject("envelope");
            if (envelope != null && name.equals(envelope.optString("name"))) {
                found.add(envelope);
            }
        }
        return found;
    }

    /** The envelope of the n-th event of this name that reached the server, running the app until it comes; null if none came. */
    protected static JSONObject event(String name, int n) throws InterruptedException {
        // A timeout is not an error here; the caller gets null below.
        SdkTestSupport.runUntil(() -> envelopes(name).size() > n);
        List<JSONObject> found = envelopes(name);
        return found.size() > n ? found.get(n) : null;
    }

    /** The envelopes of the ad events (their data has an ad type) that the server received, in the order they were made. */
    protected static List<JSONObject> adEvents() {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.getEvents()) {
            JSONObject envelope = event.optJSONObject("envelope");
            if (envelope != null && envelope.optJSONObject("data").has("ad_type")) {
                found.add(envelope);
            }
        }
        // Envelopes are sorted by sq, so this is the order they were made, not the order received.
        found.sort(Comparator.comparingLong(envelope -> envelope.optLong("sq")));
        return found;
    }

    /** The last log with this tag that the server received, running the app until one comes. */
    protected static JSONObject log(String tag) throws InterruptedException {
        // A one-element array lets the lambda keep the last match.
        JSONObject[] found = new JSONObject[1];
        SdkTestSupport.runUntil(() -> {
            for (JSONObject log : server.getLogs()) {
                if (tag.equals(log.optString("tag"))) {
                    found[0] = log;
                }
            }
            return found[0] != null;
        });
        // Unlike event(), a missing log fails the test here after ten seconds.
        assertNotNull("no log tagged " + tag, found[0]);
        return found[0];
    }
}
