package com.caldalio.scoutcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.caldalio.scoutcam.R;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds before the recorder opens: 2000 ms is two seconds.
     */
    private long SPLASH_DURATION = 2000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_activity);

        runVideoRecorderActivity();
    }

    /**
     * The recorder opens after the delay. finish() keeps the splash off the back stack.
     */
    private void runVideoRecorderActivity() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getActivityMediator().showVideoRecordingActivity();
                finish();
            }
        }, SPLASH_DURATION);
    }

    @Override
    protected boolean isRecordMenuAvailable() {
        return false;
    }
}
