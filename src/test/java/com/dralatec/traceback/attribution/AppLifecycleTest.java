package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest extends ServerTestBase {

    @Test
    public void foregroundAndBackgroundFollowTheActivities() throws Exception {
        List<String> seen = new ArrayList<>();
        for (String name : new String[] {LocalEventConsts.EVENT_APP_TO_FOREGROUND, LocalEventConsts.EVENT_APP_TO_BACKGROUND,
                LocalEventConsts.EVENT_ACTIVITY_RESUMED}) {
            LocalEventManager.register(name, new LocalEvent() {
                @Override
                public void onEvent(JSONObject json, Object... params) {
                    // Each record is name, activity key, and whether a first parameter came.
                    // Foreground and background carry no activity, hence the two spaces in the
                    // expected strings.
                    seen.add(name + " " + json.optString(LocalEventConsts.EVENT_KEY_ACTIVITY) + " " + (getParam(0, params) != null));
                }
            });
        }

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.runUntil(() -> seen.size() >= 2);
        assertEquals(List.of(LocalEventConsts.EVENT_APP_TO_FOREGROUND + "  false",
                LocalEventConsts.EVENT_ACTIVITY_RESUMED + " android.app.Activity true"), seen);

        seen.clear();
        // Recreating the activity resumes it again without sending the app to the background and
        // back.
        controller.recreate();
        SdkTestSupport.runUntil(() -> seen.size() >= 1);
        assertEquals(List.of(LocalEventConsts.EVENT_ACTIVITY_RESUMED + " android.app.Activity true"), seen);

        seen.clear();
        // Stopping the only activity is what sends the app to the background.
        controller.pause().stop();
        assertTrue(SdkTestSupport.runUntil(() -> !seen.isEmpty()));
        assertEquals(List.of(LocalEventConsts.EVENT_APP_TO_BACKGROUND + "  false"), seen);
    }
}
