// Stand-in for AdColony's video view (obfuscated in the SDK): a TextureView that plays the ad's video
// with its own MediaPlayer and listens to it; a video played to its end earns a rewarded zone's reward.
package com.adcolony.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.TextureView;

class ADCVideoView extends TextureView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    private final MediaPlayer player = new MediaPlayer();

    ADCVideoView(Context context) {
        super(context);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getContext() instanceof AdColonyInterstitialActivity) {
            ((AdColonyInterstitialActivity) getContext()).onVideoFinished();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }
}
