package com.dralatec.traceback.integrations.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialActivity;
import com.dralatec.traceback.Advertising;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * ShadowPlayer puts the player's listeners into MediaPlayer's own fields, where Traceback reads
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdColonyAds.ShadowPlayer.class)
public class AdColonyRewardedAdTest extends ServerTestBase {

    @Test
    public void rewardedAdReachesTheServer() throws Exception {
        AdColonyInterstitial interstitial = AdColonyAds.request("vz_rewarded", new JSONObject().put("info", new JSONObject()
                .put("product_id", "com.example.game").put("ad_campaign_uuid", "cmp-7").put("app_name", "Example Game")));
        // The reward is set on the zone before the ad is shown; ad_rewarded reports it.
        AdColony.getZone("vz_rewarded").setReward("coins", 25);
        ActivityController<AdColonyInterstitialActivity> controller = AdColonyAds.show(interstitial);

        JSONObject displayed = event("ad_displayed", 0);
        assertEquals("vz_rewarded", displayed.getJSONObject("data").getString("zone_id"));
        // A zone with a reward is reported as a rewarded video.
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), displayed.getJSONObject("data").getInt("ad_type"));
        assertEquals("3.3.4", displayed.getJSONObject("data").getString("siv"));
        // The data carries siv; ext names the integration and carries iv.
        assertEquals("{\"integration\":\"adcolony\",\"iv\":\"3.3.1\"}", displayed.getJSONObject("ext").toString());

        // Page data gives imp_extra, which joins the ad's info with the destination URL.
        AdColonyAds.page(controller.get(), "data", new JSONObject().put("destination_url", "https://example.com/game"));
        JSONObject impression = event("imp_extra", 0).getJSONObject("data");
        assertEquals("com.example.game", impression.getString("advertiser_id"));
        assertEquals("cmp-7", impression.getString("cmp_id"));
        assertEquals("Example Game", impression.getJSONObject("promo").getString("name"));
        assertEquals("https://example.com/game", impression.getString("destination_url"));

        AdColonyAds.page(controller.get(), "click", new JSONObject().put("click",
                new JSONObject().put("m_type", "System.open_store").put("product_id", "market://details?id=com.example.game")));
        // As in the click kinds test, ad_clicked takes its url from the page's click before it.
        interstitial.getListener().onClicked(interstitial);
        JSONObject clicked = event("ad_clicked", 0).getJSONObject("data");
        assertEquals("al", clicked.getString("click_source"));
        assertEquals("market://details?id=com.example.game", clicked.getString("click_url"));

        MediaPlayer player = AdColonyAds.player(controller.get());
        // The seek-complete listener is what reports video_started.
        player.seekTo(0);
        assertNotNull(event("video_started", 0));
        // Completion gives both video_completed and ad_rewarded, with the zone's 25 coins.
        shadowOf(player).invokeCompletionListener();
        assertNotNull(event("video_completed", 0));
        JSONObject rewarded = event("ad_rewarded", 0).getJSONObject("data");
        assertEquals(25, rewarded.getInt("reward"));
        assertEquals("coins", rewarded.getString("reward_type"));

        // Closing gives ad_closed, still tagged with the zone.
        SdkTestSupport.close(controller);
        assertEquals("vz_rewarded", event("ad_closed", 0).getJSONObject("data").getString("zone_id"));
    }
}
