package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class AppsFlyerReferrerTest extends AttributionTestBase {

    @Test
    public void referrerIsSentWhenNoConversionDataComes() throws Exception {
        // Checks the referrer before it has been set, so the send below depends on the SDK
        // retrying once the referrer appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // no referrer yet: tried again later
        // Set between the two idle periods; each query parameter should come back as its own field
        // in the event data.
        AppsFlyerProperties.getInstance().setReferrer(app(), "af_tranid=t1&pid=newsfeed&c=spring&af_sub1=x");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        JSONObject data = await("attribution", "provider", "af");
        assertEquals("newsfeed", data.getString("media_source"));
        assertEquals("spring", data.getString("campaign"));
        assertEquals("x", data.getString("af_sub1"));
        assertEquals("Non-organic", data.getString("af_status"));
        // install_time must look like "yyyy-MM-dd HH:mm:ss", with a four-digit year and two-digit
        // fields.
        assertTrue(data.getString("install_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The device id sent is AppsFlyer's own id for this app.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app()), data.getString("device_id"));
    }
}
