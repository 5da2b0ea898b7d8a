package com.velvator.audiovideo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls laid over the player's container: play/pause, a seek bar with the time, and
 * a full-screen toggle for video. They hide themselves three seconds after show().
 */
public class MediaControllerView extends FrameLayout {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();

        boolean mediaType();
    }

    /** true for video, false for audio; audio has no full-screen toggle. */
    public static boolean mediaType;

    private static final int HIDE_AFTER_MS = 3000;
    private static final int REFRESH_MS = 500;

    private MediaPlayerControl player;
    private final Button playPauseButton;
    private final Button fullScreenButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private boolean updating;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (updating) {
                postDelayed(this, REFRESH_MS);
            }
        }
    };

    public MediaControllerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xCC000000);
        playPauseButton = new Button(context);
        seekBar = new SeekBar(context);
        timeText = new TextView(context);
        timeText.setTextColor(0xFFFFFFFF);
        fullScreenButton = new Button(context);
        fullScreenButton.setText("Full screen");
        bar.addView(playPauseButton);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(timeText);
        bar.addView(fullScreenButton);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                show();
            }
        });
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null && player.canSeekForward()) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        setVisibility(View.GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        fullScreenButton.setVisibility(mediaType ? View.VISIBLE : View.GONE);
    }

    /** Puts the controls over the bottom of the given container. */
    public void setAnchorView(ViewGroup anchor) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        if (player == null) {
            return;
        }
        setVisibility(View.VISIBLE);
        updating = true;
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_AFTER_MS);
    }

    /** Stops the progress updates and hides the controls when playback ends. */
    public void dismissProgressBar() {
        updating = false;
        removeCallbacks(progressRunnable);
        removeCallbacks(hideRunnable);
        setVisibility(View.GONE);
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(position);
        seekBar.setSecondaryProgress(duration * player.getBufferPercentage() / 100);
        timeText.setText(format(position) + " / " + format(duration));
        playPauseButton.setText(player.isPlaying() ? "Pause" : "Play");
    }

    private static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
