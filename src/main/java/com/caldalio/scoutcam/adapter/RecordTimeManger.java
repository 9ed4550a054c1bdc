package com.caldalio.scoutcam.adapter;

import android.app.Activity;
import android.widget.TextView;

import com.caldalio.scoutcam.activity.VideoRecorderActivity;
import com.caldalio.scoutcam.videoedit.FrameRecorder;

import java.util.TimerTask;

public class RecordTimeManger extends TimerTask {

    public static final long ONE_SECOND = 1000;

    /**
     * Recording stops after 30 seconds.
     */
    private static final long RECORD_TIME = 30 * ONE_SECOND;

    public static final String TIME_FORMAT = "%01d:%02d";

    private long countDown = RECORD_TIME;

    private boolean started;

    private static long recordLenght;

    private TextView timer;

    private Activity activity;

    private FrameRecorder recorder;

    public RecordTimeManger(TextView textLabel, Activity callingActivity, FrameRecorder recorder) {
        timer = textLabel;
        activity = callingActivity;
        this.recorder = recorder;
        recordLenght = 0;
    }

    public static long getRecordLenght() {
        // Returns whole seconds of the recording timed last. The value is static and shared by all
        // instances; each new instance starts it again from 0.
        return recordLenght / ONE_SECOND;
    }

    private void finishCounting() {

        recorder.pausePictureCapturing();

        timer.post(new Runnable() {
            public void run() {
                ((VideoRecorderActivity)activity).stopRecordingByTimer();
            }
        });

        cancel();
    }

    @Override
    public void run() {
        // Updates run on the UI thread. The first posted run only sets started, so counting begins
        // on the second tick. After three counted ticks the length is 3000 and the label reads
        // "0:03".
        timer.post(new Runnable() {
            public void run() {

                if(started) {
                    countDown -= ONE_SECOND;

                    recordLenght = RECORD_TIME - countDown;

                    ((VideoRecorderActivity)activity).startPictureCapturing();

                    timer.setText(String.format(TIME_FORMAT, 0, recordLenght / ONE_SECOND));
                }

                started = true;
            }
        });

        // This check runs on the timer thread, and recording finishes once the length reaches
        // RECORD_TIME.
        if(recordLenght >= RECORD_TIME){
            finishCounting();
        }
    }
}
