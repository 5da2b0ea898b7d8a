/*
 * Audio variant of AbstractMediaPlayer. It shows an image layout instead of a video surface, hides
 * and restores the click-to-play prompt around playback, and forwards completion to an optional
 * audioCompletionListener.
 */
package com.velvator.audiovideo;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.excellauncher.R;

public class CustomAudioPlayer extends AbstractMediaPlayer {

    public static final String CURRENT_DURATION_PREFERENCE_KEY_AUDIO = "currentDuration_Audio";
    audioCompletionListener mAudioCompletionListener;

    public CustomAudioPlayer(Context context, View content, String resourceName, int time) {
        super(context, content, resourceName, time);
        // Points the shared static key at the audio entry, so positions saved by any player go
        // there until a video player is constructed.
        CURRENT_DURATION_PREFERENCE_KEY = CURRENT_DURATION_PREFERENCE_KEY_AUDIO;
    }

    @Override
    public void onInitMediaView() {
        clickToPlay = (TextView) contentView.findViewById(R.id
                .clickToPlay);
        imageLayout = (RelativeLayout) contentView.findViewById(R.id
                .imageLayout);
    }

    public void setAudioCompletionListener(audioCompletionListener listenerObj) {
        this.mAudioCompletionListener = listenerObj;
    }

    @Override
    public void onInitSurfaceControls(View view, int id) {
        // Without an imageLayout nothing changes here, and touches reach showMediaControlsListener
        // only through the container.
        if (imageLayout != null) {
            imageLayout.setOnTouchListener(showMediaControlsListener);
            clickToPlay.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStop() {
        // Brings back the prompt so the user can start again.
        if (clickToPlay != null) {
            clickToPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMediaPlayerCompletion(boolean completed) {
        // The flag is not used; every completion notifies the listener.
        if (mAudioCompletionListener != null) {
            mAudioCompletionListener.onAudioCompletion();
        }
    }

    /**
     * false tells MediaControllerView that this is audio.
     */
    @Override
    public boolean mediaType() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

    /**
     * Implemented by InlineAudioPlayer to hide and stop the inline view when playback ends.
     */
    public interface audioCompletionListener {
        public void onAudioCompletion();
    }

}
