package com.velvator.audiovideo;

import android.view.View;

public interface MediaContentInterface {

    /**
     * Creates the view for the media output.
     * @return View
     */
    View createMediaView();

    /**
     * Starts playing the media.
     */
    void playMedia();

    void pauseMedia();

    void stopMedia();
    /**
     * AudioContentPlayer returns the current position here.
     */
    int getDuration();

}
