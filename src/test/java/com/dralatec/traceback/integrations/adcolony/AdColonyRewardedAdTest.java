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
import com.mimenix.tmas.reactor.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdColonyAds.ShadowPlayer.class)
public class AdColonyRewardedAdTest extends ServerTest {

    @Test
    public void rewardedAdReachesTheServer() throws Exception {
        AdColonyInterstitial interstitial = AdColonyAds.request("vz_rewarded", new JSONObject().put("info", new JSONObject()
                .put("product_id", "com.example.game").put("ad_campaign_uuid", "cmp-7").put("app_name", "Example Game")));
        AdColony.getZone("vz_rewarded").setReward("coins", 25);
        ActivityController<AdColonyInterstitialActivity> controller = AdColonyAds.show(interstitial);

        JSONObject displayed = AdColonyAds.event(server, "ad_displayed");
        assertEquals("vz_rewarded", displayed.getJSONObject("data").getString("zone_id"));
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), displayed.getJSONObject("data").getInt("ad_type"));
        assertEquals("3.3.4", displayed.getJSONObject("data").getString("siv"));
        assertEquals("{\"integration\":\"adcolony\",\"iv\":\"3.3.1\"}", displayed.getJSONObject("ext").toString());

        AdColonyAds.page(controller.get(), "data", new JSONObject().put("destination_url", "https://example.com/game"));
        JSONObject impression = AdColonyAds.event(server, "imp_extra").getJSONObject("data");
        assertEquals("com.example.game", impression.getString("advertiser_id"));
        assertEquals("cmp-7", impression.getString("cmp_id"));
        assertEquals("Example Game", impression.getJSONObject("promo").getString("name"));
        assertEquals("https://example.com/game", impression.getString("destination_url"));

        AdColonyAds.page(controller.get(), "click", new JSONObject().put("click",
                new JSONObject().put("m_type", "System.open_store").put("product_id", "market://details?id=com.example.game")));
        interstitial.getListener().onClicked(interstitial);
        JSONObject clicked = AdColonyAds.event(server, "ad_clicked").getJSONObject("data");
        assertEquals("al", clicked.getString("click_source"));
        assertEquals("market://details?id=com.example.game", clicked.getString("click_url"));

        MediaPlayer player = AdColonyAds.player(controller.get());
        player.seekTo(0);
        assertNotNull(AdColonyAds.event(server, "video_started"));
        shadowOf(player).invokeCompletionListener();
        assertNotNull(AdColonyAds.event(server, "video_completed"));
        JSONObject rewarded = AdColonyAds.event(server, "ad_rewarded").getJSONObject("data");
        assertEquals(25, rewarded.getInt("reward"));
        assertEquals("coins", rewarded.getString("reward_type"));

        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals("vz_rewarded", AdColonyAds.event(server, "ad_closed").getJSONObject("data").getString("zone_id"));
    }
}
