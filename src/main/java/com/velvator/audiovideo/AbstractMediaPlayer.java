/*
 * Wraps an Android MediaPlayer and a MediaControllerView so the audio and video subclasses share
 * one prepare, play, pause and stop cycle. initializeMediaView looks up the container and spinner,
 * then createSurface builds the player on first use, lets the subclass attach its surface, and
 * starts asynchronous preparation. onPrepared then seeks to the start time, plays and shows the
 * controller. Stopping, or a failed start, releases the player and reattaches
 * mSurfaceClickListener, so a later click runs createSurface again. The last position is saved to
 * shared preferences under the static key that each subclass constructor sets.
 */
package com.velvator.audiovideo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.excellauncher.R;
import com.excel.launcherconstants.LauncherConstant;

import java.io.IOException;

public abstract class AbstractMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaControllerView.MediaPlayerControl {

    protected Activity activity;
    protected int time;
    protected MediaControllerView controller;
    protected TextView clickToPlay;
    protected ProgressBar progressDisplay;
    protected MediaPlayer player;
    protected String resourceName;

    /**
     * Static, so one value is shared by all instances; the most recently constructed subclass
     * decides whether positions go to the audio key or the video key.
     */
    protected static String CURRENT_DURATION_PREFERENCE_KEY;
    public static final int FULL_SCREEN_ACTIVITY = 0;
    protected RelativeLayout videoSurfaceContainerFrameLayout;
    protected RelativeLayout imageLayout;

    /**
     * Abstract method to initialize the media view.
     */
    public abstract void onInitMediaView();

    /**
     * Abstract method to initialize the embedded surface controls.
     */
    public abstract void onInitSurfaceControls(View view, int surfaceId);

    /**
     * Abstract method called when the media is stopped.
     */
    public abstract void onStop();

    public abstract void onMediaPlayerCompletion(boolean b);

    protected View contentView;

    /**
     * Provides abstract implementation of custom media player. Decouples the player and the view.
     *
     * @param context      context of the activity
     * @param content      root view
     * @param resourceName resource of the audio/video
     * @param time         start time of audio/video
     */
    public AbstractMediaPlayer(Context context, View content, String resourceName,
                               int time) {
        // The cast requires the context to be an Activity; any other Context fails here with a
        // ClassCastException.
        this.activity = (Activity) context;
        this.contentView = content;
        this.resourceName = resourceName;
        this.time = time;
    }

    /**
     * The container must be found before createSurface, which sets listeners on it.
     * onInitMediaView runs in between so subclasses can read their own views or state first.
     */
    public void initializeMediaView() {
        // Clears the buffering figure left from an earlier playback.
        bufferingPercentage = 0;
        videoSurfaceContainerFrameLayout = (RelativeLayout) contentView.findViewById(R.id
                .videoSurfaceContainer);
        onInitMediaView();
        progressDisplay = (ProgressBar) contentView.findViewById(R.id
                .mediaLoadingDisplay);
        createSurface(this.contentView, R.id.videoSurface);
    }

    /**
     * Reattached after a stop or a failed start; a click then rebuilds and prepares a player.
     */
    public View.OnClickListener mSurfaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createSurface(contentView, R.id.videoSurface);
        }
    };

    /**
     * Returning false leaves the touch unconsumed, so click handling on the same view still runs.
     */
    protected View.OnTouchListener showMediaControlsListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            controller.show();
            return false;
        }
    };

    /**
     * Creates a surface for the media player to play the audio/video upon selection.
     *
     * @param view root view
     */
    public void createSurface(View view, int id) {

        // Replaces click-to-start with touch-to-show-controls for as long as this playback lasts;
        // stopMedia and onStartFailed restore the click listener.
        videoSurfaceContainerFrameLayout.setOnClickListener(null);
        videoSurfaceContainerFrameLayout.setOnTouchListener(showMediaControlsListener);

        if (progressDisplay != null)
            progressDisplay.setVisibility(View.VISIBLE);

        // The controller is created together with the player. MediaControllerView.mediaType is set
        // from the subclass: false for audio, true for video.
        if (player == null) {
            // Create the player
            player = new MediaPlayer();
            controller = new MediaControllerView(activity);
            MediaControllerView.mediaType = mediaType();
        }

        // Setting the surface controls for showing the view.
        onInitSurfaceControls(view, id);

        // Runs after the subclass hook, so a video surface may already be attached. The prepared
        // callback arrives later through onPrepared, and any of the four caught exceptions goes to
        // onStartFailed instead.
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Uri resource = Uri.parse(resourceName);
            player.setDataSource(activity, resource);
            player.setOnPreparedListener(this);
            player.setOnBufferingUpdateListener(bufferingUpdateListener);
            player.setOnCompletionListener(onCompletionListener);
            player.prepareAsync();

            // The wake lock taken here is released in stopMedia.
            LauncherConstant.aquireWakeLock(activity);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onStartFailed();
        } catch (SecurityException e) {
            e.printStackTrace();
            onStartFailed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onStartFailed();
        } catch (IOException e) {
            e.printStackTrace();
            onStartFailed();
        }
    }

    /**
     * Hides the spinner, restores the click listener and drops the player so a later click can
     * try again with a fresh one.
     */
    private void onStartFailed() {
        if (progressDisplay != null)
            progressDisplay.setVisibility(View.GONE);
        videoSurfaceContainerFrameLayout.setOnClickListener(mSurfaceClickListener);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the latest buffered percentage, from 0 to 100, for getBufferPercentage.
     */
    MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferingPercentage = percent;
        }
    };

    /**
     * A natural end reports true; callers pass false when they leave playback early.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mediaPlayer) {
            onMediaPlayerCompletion(true);
        }
    };

    /**
     * Pauses only a playing player, then saves the position; with no player, getCurrentPosition
     * gives 0 and 0 is saved.
     */
    protected void pauseMedia() {
        if (isPlaying() == true) {
            pause();
        }
        int currentDuration = getCurrentPosition();
        LauncherConstant.setSharedPrefValue(activity, CURRENT_DURATION_PREFERENCE_KEY, currentDuration);

    }

    /**
     * Does nothing without a player. onStop runs before stop, reset and release because the video
     * subclass still calls setDisplay on the player there.
     */
    protected void stopMedia() {
        if (player != null) {
            LauncherConstant.releaseWakeLock(activity);
            controller.dismissProgressBar();
            int currentDuration = getCurrentPosition();
            LauncherConstant.setSharedPrefValue(activity, CURRENT_DURATION_PREFERENCE_KEY,
                    currentDuration);
            videoSurfaceContainerFrameLayout.setOnClickListener(mSurfaceClickListener);
            onStop();
            // stop throws IllegalStateException in states such as idle or preparing. It is caught
            // so that reset and release still run and the player is cleared.
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The controller is wired and inflated only now, once the player can report its duration
        // and position.
        controller.setMediaPlayer(this);
        controller.onFinishInflate();

        if (progressDisplay != null)
            progressDisplay.setVisibility(View.GONE);

        controller.setAnchorView(videoSurfaceContainerFrameLayout);

        // Example: time -1 starts at 0. Time 30000 with a 120000 ms duration seeks to 30000. Time
        // equal to the duration, 120000, restarts at 0 instead of at the very end.
        int startTime = time == -1 ? 0 : time;
        int seekTime = startTime != player.getDuration() ? startTime : 0;
        seekTo(seekTime);
        start();
        controller.show();
    }

    protected int bufferingPercentage = 0;

    @Override
    public int getBufferPercentage() {
        return bufferingPercentage;
    }

    @Override
    public int getCurrentPosition() {
        // These getters return 0 or false without a player, so the controller and pauseMedia can
        // poll them after stopMedia.
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * pause, seekTo and start, unlike the getters, expect a non-null player.
     */
    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

}
