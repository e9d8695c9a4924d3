package com.dralatec.traceback.integrations.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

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
 * AdColonyAds.ShadowPlayer replaces the media player for the whole class, so seeks and completion
 * happen only when this test calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdColonyAds.ShadowPlayer.class)
public class AdColonyVideoSkipTest extends ServerTestBase {

    @Test
    public void skippedVideoIsNotCompleted() throws Exception {
        ActivityController<AdColonyInterstitialActivity> controller =
                AdColonyAds.show(AdColonyAds.request("vz_plain", new JSONObject()));
        JSONObject displayed = event("ad_displayed", 0).getJSONObject("data");
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), displayed.getInt("ad_type"));

        MediaPlayer player = AdColonyAds.player(controller.get());
        player.seekTo(0);
        assertNotNull(event("video_started", 0));
        // The seek and settle give a wrong skip at 15000 time to arrive, while the later
        // assertions still count exactly one skip.
        player.seekTo(15000); // within the video: no skip
        SdkTestSupport.settle();
        player.seekTo(29900);
        assertNotNull(event("video_skipped", 0));
        // Completion comes after the skip, so the test shows that a skipped video is never also
        // reported as completed.
        shadowOf(player).invokeCompletionListener();

        SdkTestSupport.close(controller);
        assertNotNull(event("ad_closed", 0));
        assertTrue(envelopes("video_completed").isEmpty());
        assertEquals(1, envelopes("video_skipped").size());
    }
}
