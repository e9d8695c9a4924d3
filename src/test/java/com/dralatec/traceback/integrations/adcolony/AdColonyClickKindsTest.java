package com.dralatec.traceback.integrations.adcolony;

import static org.junit.Assert.assertEquals;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialActivity;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdColonyClickKindsTest extends ServerTestBase {

    private static void click(AdColonyInterstitialActivity activity, String kind, String key, String value) throws Exception {
        // The page nests the click kind, as m_type, inside a "click" object.
        AdColonyAds.page(activity, "click", new JSONObject().put("click", new JSONObject().put("m_type", kind).put(key, value)));
    }

    @Test
    public void eachClickKindGivesItsUrl() throws Exception {
        AdColonyInterstitial interstitial = AdColonyAds.request("vz_plain", new JSONObject());
        AdColonyInterstitialActivity activity = AdColonyAds.show(interstitial).get();

        click(activity, "System.launch_app", "handle", "examplegame://open");
        // ad_clicked comes only once AdColony reports the click; it takes its url from the page's
        // click before it.
        interstitial.getListener().onClicked(interstitial);
        JSONObject clicked = event("ad_clicked", 0).getJSONObject("data");
        assertEquals("examplegame://open", clicked.getString("click_url"));
        assertEquals("System.launch_app", clicked.getString("click_via"));

        // Later clicks are sent only as click_extra events.
        click(activity, "System.open_store", "product_id", "market://details?id=com.example.game");
        click(activity, "System.telephone", "phone_number", "+15550100");
        click(activity, "System.open_browser", "url", "safari://example.com/a");
        click(activity, "System.open_browser", "url", "browser://example.com/b");
        // The result is not checked; the assertion below fails if fewer than four arrive.
        SdkTestSupport.runUntil(() -> envelopes("click_extra").size() == 4);
        List<String> urls = new ArrayList<>();
        for (JSONObject extra : envelopes("click_extra")) {
            urls.add(extra.optJSONObject("data").optString("click_url"));
        }
        assertEquals(Arrays.asList("market://details?id=com.example.game", "+15550100",
                "http://example.com/a", "http://example.com/b"), urls);
    }
}
