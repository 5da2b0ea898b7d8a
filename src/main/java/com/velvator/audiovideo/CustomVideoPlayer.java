/*
 * Video variant of AbstractMediaPlayer that draws on a SurfaceView and can hand playback over to
 * FullScreenVideoActivity. The surface is found on first use and this object registers as its
 * callback, so the display is attached in surfaceCreated. Destruction of the surface stops
 * playback and clears the surface for the next start. Full-screen state is kept through
 * LauncherConstant: toggling it either stops inline playback and launches the activity with the
 * current position or, inside that activity, finishes it.
 */
package com.velvator.audiovideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.example.excellauncher.R;
import com.excel.launcherconstants.LauncherConstant;

public class CustomVideoPlayer extends AbstractMediaPlayer implements SurfaceHolder.Callback {

    public static final String CURRENT_DURATION_PREFERENCE_KEY_VIDEO = "currentDuration_Video";

    SurfaceView videoSurface;
    boolean isFullScreen;
    public static final int FULL_SCREEN_ACTIVITY = 0;

    public CustomVideoPlayer(Context context, View content, String resourceName, int time) {
        super(context, content, resourceName, time);
        // Resets the stored full-screen flag. FullScreenVideoActivity sets it back to true after
        // constructing its player and before initializeMediaView reads it.
        LauncherConstant.setFullScreenStatus((Activity) context, false);
        imageLayout = (RelativeLayout) content.findViewById(R.id
                .imageLayout);
        CURRENT_DURATION_PREFERENCE_KEY = CURRENT_DURATION_PREFERENCE_KEY_VIDEO;
    }

    @Override
    public void onInitMediaView() {
        // Copies the stored flag, which isFullScreen then reports to the controller.
        isFullScreen = LauncherConstant.getFullScreenStatus(activity);
    }

    @Override
    public void onInitSurfaceControls(View view, int id) {

        if (imageLayout != null) {
            imageLayout.setVisibility(View.GONE);
        }

        // An existing surface gets the display right away. A new one is only found and registered
        // here, and surfaceCreated attaches the display once the surface exists.
        if (videoSurface != null) {
            try {
                player.setDisplay(videoSurface.getHolder());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            createSurfaceView(view, id);
        }

        videoSurface.setVisibility(View.VISIBLE);
        videoSurface.setOnTouchListener(null);
        videoSurface.setOnTouchListener(showMediaControlsListener);

        // Restarts a player that FullScreenVideoActivity paused, and clears that activity's flag
        // so this happens once.
        if ((activity instanceof FullScreenVideoActivity) && ((FullScreenVideoActivity)
                activity)._isPaused) {
            start();
            ((FullScreenVideoActivity) activity)._isPaused = false;
        }
    }

    /**
     * The view must contain a SurfaceView with this id.
     */
    private void createSurfaceView(View view, int id) {
        videoSurface = (SurfaceView) view.findViewById(id);
        videoSurface.getHolder().addCallback(this);
    }

    @Override
    public void onStop() {
        if (imageLayout != null) {
            imageLayout.setVisibility(View.VISIBLE);
        }
        if (videoSurface != null) {
            // Detaches the display before the base stopMedia stops and releases the player.
            player.setDisplay(null);
            videoSurface.setOnClickListener(mSurfaceClickListener);
            LauncherConstant.setFullScreenStatus(activity, false);
        }
    }

    @Override
    public void onMediaPlayerCompletion(boolean completionStatus) {
        // Forwards only when the host is FullScreenVideoActivity.
        // Otherwise completion has no effect here.
        if ("FullScreenVideoActivity".equals(activity.getClass().getSimpleName())) {
            ((FullScreenVideoActivity) activity).onMediaPlayerCompletion(completionStatus);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Attaches the display when the surface appears after createSurface; any IllegalStateException
     * is printed and ignored.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            player.setDisplay(holder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops playback first, then clears the surface and removes this callback, so the next
        // createSurface looks the surface up and registers again.
        stopMedia();
        videoSurfaceContainerFrameLayout.setOnClickListener(mSurfaceClickListener);
        videoSurface.setOnClickListener(null);
        videoSurface.setVisibility(View.GONE);
        videoSurface = null;
        holder.removeCallback(this);
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public void toggleFullScreen() {
        // Flips the stored flag rather than the field. Example: stored false gives true, which is
        // saved and opens FullScreenVideoActivity; stored true gives false, which closes it
        // through onMediaPlayerCompletion(false).
        isFullScreen = !LauncherConstant.getFullScreenStatus(activity);
        LauncherConstant.setFullScreenStatus(activity, isFullScreen);
        setFullScreen(isFullScreen);
    }

    public void setFullScreen(Boolean isFullScreen) {
        // Reads the field, which toggleFullScreen has just set, not the parameter.
        if (this.isFullScreen) {
            Intent intent = new Intent(activity, FullScreenVideoActivity.class);
            // The extra keys match what FullScreenVideoActivity.onCreate reads. The position is
            // taken before stopMedia releases the player, after which it would read 0.
            intent.putExtra("currentTime", getCurrentPosition());
            intent.putExtra("resourceName", resourceName);
            stopMedia();
            imageLayout.setVisibility(View.VISIBLE);
            activity.startActivityForResult(intent, FULL_SCREEN_ACTIVITY);
        } else {
            // Inside FullScreenVideoActivity this returns the current position and finishes the
            // activity.
            onMediaPlayerCompletion(false);
        }

    }

    @Override
    public boolean mediaType() {
        return true;
    }

}
