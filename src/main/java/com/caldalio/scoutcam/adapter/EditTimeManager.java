package com.caldalio.scoutcam.adapter;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Organizes process of fully edited video's length calculation.
 */

public class EditTimeManager extends Timer{

    public static final int EDIT_TIME_TICK = 125;

    private ExecutionTask task;

    /**
     * Static, so every instance shares one elapsed time and one handler, and ticks go to the
     * handler passed to the most recent constructor.
     */
    private static long editTime;

    private static Handler tickHandler;

    private static long TICK_PERIOD = 1000;

    public EditTimeManager(Handler handler) {
        tickHandler = handler;
    }

    public void startTimer() {

        task = new ExecutionTask();

        editTime = 0;

        // The first tick comes one period after start. editTime then grows by 1000 per tick, so it
        // is 3000 after three ticks.
        schedule(task, TICK_PERIOD, TICK_PERIOD);
    }

    public void stopTimer() {
        // A cancelled Timer cannot schedule again, so this instance cannot be restarted after
        // stopTimer.
        cancel();
        task.cancel();
        task = null;
    }

    public static long getEditTime() {
        return editTime;
    }

    /**
     * Executes the separate thread which increase the total time of the video that has to be edited.
     */
    private static final class ExecutionTask extends TimerTask {

        @Override
        public void run() {
            editTime += TICK_PERIOD;

            tickHandler.obtainMessage(EDIT_TIME_TICK, editTime).sendToTarget();
        }
    }
}
