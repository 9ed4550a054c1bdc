/*
 * Moves an export progress bar without real progress data. Every 500 ms, the bar rises by one step
 * up to the cap of the current phase: 50 for frame export, 85 for merging and 100 for audio.
 * setProgressPhase jumps the bar to the start of the next phase. finishProgress sets the bar to
 * 100 and cancels the Timer, which then cannot be scheduled again.
 */
package com.caldalio.scoutcam.adapter;

import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the process of video files creation from a set of pictures.
 */

public class VideoExportPregressHandler extends Timer  {

    public static final int FRAMES_EXPORT_PHASE = 1;

    public static final int FRAMES_MERGING_PHASE = 2;

    public static final int AUDIO_MERGING_PHASE = 3;

    private ProgressBar progress;

    private int prg;

    private ProgressTask task;

    private int progressPhase;

    public VideoExportPregressHandler(ProgressBar exportBar) {
        progress = exportBar;
    }

    public void startProgress() {

        progressPhase = FRAMES_EXPORT_PHASE;

        task = new ProgressTask();

        schedule(task, 0, 500);
    }

    public void finishProgress() {
        progress.setProgress(100);

        cancel();

        if(task != null) {
            task.cancel();
            task = null;
        }
    }

    public void setProgressPhase(int phase) {

        progressPhase = phase;

        // Called from the worker thread, it sets the bar directly.
        if(FRAMES_MERGING_PHASE == progressPhase && progress != null) {
            progress.setProgress(50);
            prg = 50;
        }
        else if(AUDIO_MERGING_PHASE == progressPhase) {
            progress.setProgress(85);
            prg = 85;
        }
    }

    private void updateProgress() {
        // The counter is raised on the timer thread, and the bar is updated on its own UI thread
        // through post.
        prg ++;

        progress.post(new Runnable() {

            @Override
            public void run() {
                progress.setProgress(prg);
            }
        });
    }

    /**
     * Simulates the movement of progress bar.
     */
    private class ProgressTask extends TimerTask {

        @Override
        public void run() {

            if (FRAMES_EXPORT_PHASE == progressPhase) {
                if (prg < 50) {
                    updateProgress();
                }
            } else if (FRAMES_MERGING_PHASE == progressPhase) {
                if (prg < 85) {
                    updateProgress();
                }
            }
            else if (AUDIO_MERGING_PHASE == progressPhase) {
                if (prg < 100) {
                    updateProgress();
                }
            }
        }
    }
}
