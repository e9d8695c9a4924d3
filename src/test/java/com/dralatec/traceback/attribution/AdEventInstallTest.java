package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEventInstallTest extends ServerTestBase {

    @Test
    public void installAfterAClickIsReportedWhenTheAppComesToTheForeground() throws Exception {
        KeevaStore store = Core.getInstance().getStore();
        long clicked = System.currentTimeMillis();
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, new JSONObject().put("ad_hash", "g1").put("ad_type", 1)
                .put("integration", "AdColony").put("final_url", "market://details?id=com.example.game"));
        // The click is only cached, as one cached_click_event row, until an install of its market
        // package can be matched to it.
        assertTrue(SdkTestSupport.runUntil(() -> store.getAll("cached_click_event:%").size() == 1));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // The package is installed a minute after the click, so install_offset should be near
        // 60000 ms. The 2000 ms slack covers the time between reading clicked and the post.
        game.firstInstallTime = clicked + 60000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // Bringing an activity to the foreground is what makes the install check run.
        Robolectric.buildActivity(Activity.class).setup();

        JSONObject install = event("app_installed", 0);
        assertNotNull(install);
        assertEquals("com.example.game", install.getJSONObject("data").getString("advertiser_id"));
        assertTrue(Math.abs(install.getJSONObject("data").getLong("install_offset") - 60000) < 2000);
        assertEquals("AdColony", install.getJSONObject("ext").getString("integration"));
        assertFalse(install.getJSONObject("data").has("expire_at"));
        // A matched click is removed from the store, so it cannot be matched to another install.
        assertTrue(store.getAll("cached_click_event:%").isEmpty());
        assertEquals(0, server.getRejected());
    }
}
