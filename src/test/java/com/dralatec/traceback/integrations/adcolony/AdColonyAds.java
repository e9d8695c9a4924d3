package com.dralatec.traceback.integrations.adcolony;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialActivity;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.mimenix.tmas.reactor.SdkTestSupport;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays AdColony's and the ad page's part in the AdColony tests. */
final class AdColonyAds {
    /**
     * Also the key under which the video's media info is registered for the shadow player.
     */
    static final String VIDEO = "file:///adcolony/ad.mp4";

    private AdColonyAds() {
    }

    /** The app configures AdColony with this zone and gets an interstitial for it. */
    static AdColonyInterstitial request(String zoneId, JSONObject ad) {
        // AdColony is configured with the zone before the zone's ad is set.
        AdColony.configure(RuntimeEnvironment.getApplication(), new AdColonyAppOptions().setOption("plugin", "unity"), "app1", zoneId);
        AdColony.getZone(zoneId).setAd(ad);
        AdColonyInterstitial[] filled = new AdColonyInterstitial[1];
        AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial interstitial) {
                filled[0] = interstitial;
            }
        });
        // Read right after the request returns, so null unless the listener was called during
        // requestInterstitial.
        return filled[0];
    }

    /** Shows the interstitial: the activity that AdColony starts is created and resumed. */
    static ActivityController<AdColonyInterstitialActivity> show(AdColonyInterstitial interstitial) {
        interstitial.show();
        // Returns the controller of the activity that show started, already created and resumed.
        return SdkTestSupport.started(AdColonyInterstitialActivity.class);
    }

    /** The page sends a message to the chrome client that the tracker installed, as the loaded script does. */
    static void page(Activity activity, String kind, JSONObject data) {
        // The container's second child is the WebView; the first is the video view.
        WebView webView = (WebView) container(activity).getChildAt(1);
        SdkTestSupport.pageSends(webView, "adcolony", kind, data);
    }

    /** AdColony's video view's player, prepared with a 30 second video. */
    static MediaPlayer player(Activity activity) throws Exception {
        // Reads the video view's private "player" field.
        MediaPlayer player = ReflectionHelpers.getField(container(activity).getChildAt(0), "player");
        // The shadow needs media info for a source before setDataSource; 30000 is the video's
        // length in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(30000, 0));
        player.setDataSource(VIDEO);
        player.prepare();
        player.start();
        return player;
    }

    private static ViewGroup container(Activity activity) {
        // The first child of the content view is AdColony's container.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Android keeps a player's listeners in its own fields, which Traceback reads; Robolectric's shadow only in the shadow. */
    @Implements(MediaPlayer.class)
    public static class ShadowPlayer extends ShadowMediaPlayer {
        @RealObject
        private MediaPlayer real;

        @Implementation
        @Override
        protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            // The shadow is set first so that its invoke helpers still work; the real field is
            // what Traceback reads.
            super.setOnCompletionListener(listener);
            ReflectionHelpers.setField(MediaPlayer.class, real, "mOnCompletionListener", listener);
        }

        @Implementation
        @Override
        protected void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
            // Same as for completion: both the shadow and the real field keep the listener.
            super.setOnSeekCompleteListener(listener);
            ReflectionHelpers.setField(MediaPlayer.class, real, "mOnSeekCompleteListener", listener);
        }
    }
}
