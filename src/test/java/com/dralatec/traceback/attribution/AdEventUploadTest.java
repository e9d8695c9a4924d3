package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEventUploadTest extends ServerTestBase {

    /**
     * integration and iv travel in the local payload but are expected under ext, not data, on the
     * server.
     */
    private static void post(String name, String hash, int type, String finalUrl) throws Exception {
        LocalEventManager.post(name, new JSONObject().put("ad_hash", hash).put("ad_type", type)
                .put("integration", "AdColony").put("iv", "4.1.0").putOpt("final_url", finalUrl));
    }

    @Test
    public void interstitialAndBannerEventsReachTheServer() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.shop";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        // A close for an ad never seen displayed, with use_safe_mode set, is expected to give an
        // ad_displayed before its ad_closed: the first two names below.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, new JSONObject().put("ad_hash", "i0").put("ad_type", 1)
                .put("use_safe_mode", true)); // closed, never seen displayed
        post(LocalEventConsts.EVENT_AD_DISPLAYED, "i1", 1, null);
        // A repeated display of the same hash yields only one ad_displayed.
        post(LocalEventConsts.EVENT_AD_DISPLAYED, "i1", 1, null); // the same display again
        post(LocalEventConsts.EVENT_AD_CLICKED, "i1", 1, "https://www.example.com/offer");
        post(LocalEventConsts.EVENT_AD_CLOSED, "i1", 1, null);
        post(LocalEventConsts.EVENT_AD_DISPLAYED, "b1", 4, null);
        post(LocalEventConsts.EVENT_AD_CLICKED, "b1", 4, "market://details?id=com.example.shop");
        post(LocalEventConsts.EVENT_AD_CLOSED, "b1", 4, null);
        post(LocalEventConsts.EVENT_BROWSER_CLOSED, "b1", 4, null);

        // The wait is for brw_closed, posted last; all nine events are then expected present and
        // in posting order.
        assertTrue(SdkTestSupport.runUntil(() -> adEvents().toString().contains("brw_closed")));
        List<JSONObject> events = adEvents();
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.getString("name"));
        }
        assertEquals(List.of("ad_displayed", "ad_closed", "ad_displayed", "ad_clicked", "ad_closed",
                "ad_displayed", "ad_clicked", "ad_closed", "brw_closed"), names);

        // Index 3 is i1's click. An https final URL gives the host as advertiser id, typed DOMAIN,
        // and ad_hash is not sent in data.
        JSONObject click = events.get(3).getJSONObject("data");
        assertEquals("www.example.com", click.getString("advertiser_id"));
        assertEquals(Advertising.AdvertiserIdType.DOMAIN.getValue(), click.getInt("advertiser_id_type"));
        assertTrue(click.has("time_displayed"));
        assertFalse(click.has("ad_hash"));
        JSONObject close = events.get(4);
        assertTrue(close.getJSONObject("data").has("time_displayed"));
        assertFalse(close.getJSONObject("data").has("integration"));
        assertEquals("AdColony", close.getJSONObject("ext").getString("integration"));
        assertEquals("4.1.0", close.getJSONObject("ext").getString("iv"));

        JSONObject bannerClick = events.get(6).getJSONObject("data");
        assertEquals("com.example.shop", bannerClick.getString("advertiser_id"));
        assertEquals(Advertising.AdvertiserIdType.PACKAGE_NAME.getValue(), bannerClick.getInt("advertiser_id_type"));
        assertTrue(bannerClick.getBoolean("installed"));
        assertFalse(bannerClick.has("time_displayed"));
        assertFalse(events.get(7).getJSONObject("data").has("time_displayed"));
        assertEquals(0, server.getRejected());
    }
}
