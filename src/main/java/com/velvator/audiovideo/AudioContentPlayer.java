/*
 * Adapts CustomAudioPlayer to MediaContentInterface. It can inflate the audio layout or take a
 * view through setView, and it plays, pauses and stops through a player created lazily on the
 * first playMedia call.
 */
package com.velvator.audiovideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.excellauncher.R;

public class AudioContentPlayer implements MediaContentInterface {

    CustomAudioPlayer player;
    Context context;
    int time;
    View view;
    String resourceName;
    TextView textContent, headline;
    private CustomAudioPlayer.audioCompletionListener mAudioCompletionListener;

    public AudioContentPlayer(Context context, String resource, int time) {
        this.context = context;
        this.resourceName = resource;
        this.time = time;
    }

    public void setListener(CustomAudioPlayer.audioCompletionListener obj) {
        this.mAudioCompletionListener = obj;
    }

    /**
     * Inflates without a parent, so the caller attaches the returned view; the view is also kept
     * as the content view for the player.
     */
    @Override
    public View createMediaView() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.audio_player, null);
        headline = (TextView) view.findViewById(R.id.headline);

        textContent = (TextView) view.findViewById(R.id.textContent);
        textContent.setText("Click to listen to the audio");

        ImageView imageView = (ImageView) view.findViewById(R.id.audioImageView);
        imageView.setVisibility(View.VISIBLE);

        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void playMedia() {
        // The view must be set by createMediaView or setView before this. The completion listener
        // is passed only when the player is first created, so a later setListener does not reach
        // it.
        if (player == null) {
            player = new CustomAudioPlayer(context, view, resourceName, time);
            player.setAudioCompletionListener(mAudioCompletionListener);
        }
        // Runs on every call, so a second playMedia prepares playback again on the same player.
        player.initializeMediaView();
    }

    @Override
    public void pauseMedia() {
        if (player != null)
            player.pauseMedia();
    }

    @Override
    public void stopMedia() {
        if (player != null)
            player.stopMedia();
    }

    @Override
    public int getDuration() {
        // Reports the current playback position in milliseconds, or 0 before playMedia.
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

}
