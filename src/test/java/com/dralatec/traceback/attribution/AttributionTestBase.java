package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One app start per test class, with the stand-in server; reads the events that it received. */
@RunWith(RobolectricTestRunner.class)
public abstract class AttributionTestBase extends ServerTestBase {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the app until the server has an event of this name whose data has this key and value; its data. */
    static JSONObject await(String name, String key, String value) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        JSONObject[] found = new JSONObject[1];
        SdkTestSupport.runUntil(() -> {
            for (JSONObject envelope : envelopes(name)) {
                JSONObject data = envelope.optJSONObject("data");
                // Envelopes without data are skipped; the first match in the server's order is the
                // one returned.
                if (data != null && value.equals(data.optString(key))) {
                    found[0] = data;
                    return true;
                }
            }
            return false;
        });
        // The result of runUntil is not checked, so this null check is what fails the test, and it
        // names the missing event.
        assertNotNull("No " + name + " event with " + key + "=" + value, found[0]);
        return found[0];
    }
}
