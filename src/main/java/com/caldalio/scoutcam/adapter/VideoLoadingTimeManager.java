/*
 * On each run, sends an empty message whose what is TICK_TIME to the handler; the caller sets the
 * schedule.
 */
package com.caldalio.scoutcam.adapter;

import android.os.Handler;

import java.util.TimerTask;

public class VideoLoadingTimeManager extends TimerTask{

    public static final int TICK_TIME = 100;

    public static final long TIME_STEP = 200;

    private Handler hnd;

    public VideoLoadingTimeManager(Handler handler) {
        hnd = handler;
    }

    @Override
    public void run() {
        hnd.sendEmptyMessage(TICK_TIME);
    }
}
