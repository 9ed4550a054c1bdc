/*
 * Shows a full-screen splash layout, and after SPLASH_DURATION opens the recording screen through
 * the mediator, then finishes. The delay runs on a Handler. onDestroy clears it, so a splash that
 * is already gone launches nothing. isRecordMenuAvailable returns false, so the layout has no
 * record panel.
 */
package com.caldalio.scoutcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.caldalio.scoutcam.R;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds, here two seconds.
     */
    private long SPLASH_DURATION = 2000L;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper, the main
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity.onCreate already requests this; both calls come before setContentView, as
        // the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_activity);

        runVideoRecorderActivity();
    }

    /**
     * The recorder opens after the delay. finish() keeps the splash off the back stack. A splash
     * destroyed before then (Back, rotation) drops its pending launch.
     */
    private void runVideoRecorderActivity() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getActivityMediator().showVideoRecordingActivity();
                finish();
            }
        }, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including the delayed launch.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean isRecordMenuAvailable() {
        return false;
    }
}
