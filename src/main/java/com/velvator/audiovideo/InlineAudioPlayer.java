/*
 * Shows an inline audio container inside a given view and plays a resource through a new
 * AudioContentPlayer. As that player's completion listener, it hides the container and stops
 * playback when the audio ends.
 */
package com.velvator.audiovideo;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.example.excellauncher.R;

public class InlineAudioPlayer implements CustomAudioPlayer.audioCompletionListener {

    private String audioResource;
    AudioContentPlayer player;
    View audioView;
    private View view;
    private Context context;
    private int time;
    private View.OnClickListener closeAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public InlineAudioPlayer() {

    }

    /**
     * The context and start time are passed on to each AudioContentPlayer this creates.
     */
    public InlineAudioPlayer(Context context, int time) {
        this.context = context;
        this.time = time;
    }

    /**
     * The view must contain the videoSurfaceContainerLayout and closeAudio views.
     */
    public void createAudioPlayer(String resource, View view) {
        this.view = view;
        audioView = view.findViewById(R.id.videoSurfaceContainerLayout);
        audioView.setVisibility(View.VISIBLE);
        this.audioResource = resource;
        setAudioResource();
    }

    public void setAudioResource() {
        // Builds a new player on each call; the view is set before playMedia because the player
        // takes its content view from it.
        player = new AudioContentPlayer(context, audioResource, time);
        player.setListener(this);
        player.setView(view);
        player.playMedia();
        ImageButton closeAudioView = (ImageButton) view.findViewById(R.id.closeAudio);
        closeAudioView.setOnClickListener(closeAudioListener);
    }

    public MediaContentInterface getAudioPlayer() {
        return player;
    }

    /**
     * Requires createAudioPlayer to have run, since audioView and player are set there.
     */
    public void hideAudioView() {
        audioView.setVisibility(View.GONE);
        player.stopMedia();
    }

    @Override
    public void onAudioCompletion() {
        hideAudioView();
    }

}
