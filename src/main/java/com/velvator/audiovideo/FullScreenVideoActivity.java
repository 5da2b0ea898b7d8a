/*
 * Full-screen host for a CustomVideoPlayer built on the window's decor view. It takes the resource
 * and start position from the launching intent. It returns the position in a RESULT_OK result when
 * closed by back, by the close button or by toggling, and returns 0 when the video ends. A screen
 * on/off receiver pauses and resumes playback, and _isPaused lets CustomVideoPlayer restart the
 * player when the surface is set up again.
 */
package com.velvator.audiovideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.example.excellauncher.R;
import com.excel.launcherconstants.LauncherConstant;

public class FullScreenVideoActivity extends Activity {

    CustomVideoPlayer player;
    /**
     * Read and cleared by CustomVideoPlayer.onInitSurfaceControls, which starts playback when it
     * is true.
     */
    public boolean _isPaused;
    /**
     * Set when playback is interrupted by screen-off or onPause; screen-on resumes only when it is
     * set.
     */
    private boolean _isPlaying;
    static final String CURRENT_TIME = "currentTime";
    int currentTime;
    String resourceName, resourceId;
    private ImageButton closeBtn;

    /**
     * Keeps the latest position in currentTime, the field that the screen-on handler seeks to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        if (player != null) {
            currentTime = player.getCurrentPosition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.full_screen_video_activity);
        closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Registered here and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(_screenStatusReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(_screenStatusReceiver, intentFilter);
        }

        // The extras must be present; the launch in CustomVideoPlayer supplies resourceName and
        // currentTime.
        resourceName = getIntent().getExtras().getString("resourceName");
        currentTime = getIntent().getExtras().getInt("currentTime");
        resourceId = getIntent().getExtras().getString("ResourceID");

        player = new CustomVideoPlayer(this, getWindow().getDecorView(), resourceName, currentTime);

        // Set after construction because the CustomVideoPlayer constructor resets the flag to
        // false and onInitMediaView reads it.
        LauncherConstant.setFullScreenStatus(this, true);

        player.initializeMediaView();

    }

    @Override
    public void onBackPressed() {
        // Instead of the default finish, ends through onMediaPlayerCompletion so that the position
        // is returned.
        onMediaPlayerCompletion(false);
    }

    @Override
    protected void onPause() {
        // Pausing here sets both flags, so screen-on or the next surface setup can resume
        // playback.
        if (player != null && player.isPlaying()) {
            _isPlaying = true;
            player.pause();
            _isPaused = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the next onInitSurfaceControls call starts playback.
        _isPaused = true;
    }

    public void onMediaPlayerCompletion(boolean completionState) {
        LauncherConstant.setFullScreenStatus(this, false);
        // Example: leaving at 45000 ms returns 45000 under CURRENT_TIME, while a natural end
        // returns 0 so the next play starts from the beginning.
        int currentTime = player.getCurrentPosition();
        Intent intent = new Intent();
        if (!completionState) {
            intent.putExtra(CURRENT_TIME, currentTime);
        } else {
            intent.putExtra(CURRENT_TIME, 0);
        }
        intent.putExtra("ResourceID", resourceId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private BroadcastReceiver _screenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off the position is stored before pausing, so screen on can seek back to
            // it.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (player.isPlaying()) {
                    _isPlaying = true;
                    currentTime = player.getCurrentPosition();
                    player.pause();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (_isPlaying) {
                    if (player != null) {
                        _isPlaying = false;
                        // Resumes from currentTime, which is the position recorded when the screen
                        // turned off.
                        player.seekTo(currentTime);
                        player.start();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(_screenStatusReceiver);
    }
}
