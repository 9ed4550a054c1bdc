/*
 * Plays a video preview by stepping a frame number on a background timer and drawing each frame to
 * the surface. startVideoPlaying creates a Timer that ticks once per source frame period. Each
 * unpaused tick adds that period to an accumulator, and once the accumulator reaches the frame
 * time chosen by setPlayingSpeed, the task moves one frame forward or back and draws it. The
 * pause, direction and frame fields are written by callers and read on the timer thread.
 */
package com.caldalio.scoutcam.adapter;

import android.os.Handler;

import com.caldalio.scoutcam.videoedit.PictureHandler;
import com.caldalio.scoutcam.view.PrimitiveDrawingSurface;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Organizes process of video previewing.
 */

public class GaugeTimeManager {

    public static final double STARTING_SHIFT = 0.02D;

    private Timer tickingTimer;

    private double baseTimeForOneFrame;

    /**
     * Time that must accumulate before the next frame step. It stays 0 until setPlayingSpeed is
     * called, so until then every tick steps a frame.
     */
    private double timeForOneFrame;

    private double invokingInterval;

    private double frameRate;

    private int currentFrameNumber = 1;

    private boolean isPlaying;

    private boolean isPlayingForward = true;

    /**
     * Holds the result of the last showPicture call. When that call returned false, the next
     * stepping tick redraws the same frame instead of moving on.
     */
    private boolean isPrevPicShowed = true;

    private boolean isPaused;

    private boolean needRotate;

    private boolean isVideoAtTheEnd;

    private HashMap<Integer, Integer> speedMap = new HashMap<Integer, Integer>();

    private VideoTimerTask task;

    private PictureHandler libraryWrapper;

    private PrimitiveDrawingSurface surface;

    private Handler handler;

    private double timeStamp;

    private double totalProgress;

    public GaugeTimeManager(PrimitiveDrawingSurface drawingArea, PictureHandler library, Handler progressHandler) {
        initSpeedMap();
        surface = drawingArea;
        libraryWrapper = library;
        handler = progressHandler;
        frameRate = libraryWrapper.getFrameRate();
        // Source frame period in milliseconds; at 25 fps this is 1 / 25 * 1000 = 40.
        baseTimeForOneFrame = (1D / frameRate) * 1000;
    }

    public void startVideoPlaying() {

        // Cancels any running timer first, so a restart never leaves two tasks stepping the same
        // frame number.
        stopPreview();

        tickingTimer = new Timer();

        task = new VideoTimerTask();

        // The period is truncated to whole milliseconds, so 30 fps ticks every 33 ms.
        tickingTimer.schedule(task, 0, (long) baseTimeForOneFrame);

        isVideoAtTheEnd = false;
    }

    public void stopVideoPlaying() {
        stopPreview();
    }

    public void setRotationFlag(boolean rotateFlag) {
        needRotate = rotateFlag;
    }

    public void pauseVideoPlaying(boolean pause) {
        isPaused = pause;
    }

    /**
     * Values 0 to 16 are looked up in speedMap, and 8 is fixed at speed 1. The frame time is base
     * * (8 - speed). With a 40 ms base, value 8 gives 7 * 40 = 280 ms, and value 15 gives 1 * 40 =
     * 40 ms.
     */
    public void setPlayingSpeed(int value) {

        int speed = 1;

        if(value != 8) {
            speed = speedMap.get(value);
        }

        timeForOneFrame = baseTimeForOneFrame * (8 - speed);
    }

    public void setTimeStamp(double stamp) {
        timeStamp = stamp;
    }

    public double getTimeStamp() {
        return timeStamp;
    }

    public int getCurrentFrameNumber() {
        return currentFrameNumber;
    }

    /**
     * Also called from the timer thread. Frame 0 clears isPlaying, and any number at or past
     * getFrameAmount marks the video as finished.
     */
    public void setCurrentFrameNumber(int frameNumber) {

        currentFrameNumber = frameNumber;

        if(currentFrameNumber == 0) {
            isPlaying = false;
        }

        isVideoAtTheEnd = currentFrameNumber >= libraryWrapper.getFrameAmount();
    }

    public double getTotalProgress() {
        return totalProgress;
    }

    public void setPlayingBack(boolean isBack) {
        isPlayingForward = !isBack;
    }

    public void setVideoToEnd() {
        isVideoAtTheEnd = true;
    }

    public boolean isVideoPlayingForward() {
        return isPlayingForward;
    }

    public boolean isVideoPlaying() {
        return isPlaying;
    }

    public boolean isVideoFinished() {
        return isVideoAtTheEnd;
    }

    /**
     * Value 15 maps to speed 7, so one frame is stepped on every tick, which is the source frame
     * rate.
     */
    public void setNormalPlayingSpeed() {
        setPlayingSpeed(15);
    }

    /**
     * Stops video previewing.
     */
    private void stopPreview() {
        // A cancelled Timer cannot be scheduled again, so startVideoPlaying always builds a new
        // one.
        if (tickingTimer != null) {
            tickingTimer.cancel();
            tickingTimer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }

        isPlaying = false;
    }

    /**
     * Connection between input values from scroller and output speed rate tick step.
     */
    private void initSpeedMap() {

        // Positions mirror around 8. Speed rises with distance from 8, from 1 at positions 7 and 9
        // up to 7 at positions 0, 1, 15 and 16.
        speedMap.put(0, 7);
        speedMap.put(16, 7);

        speedMap.put(1, 7);
        speedMap.put(15, 7);

        speedMap.put(2, 6);
        speedMap.put(14, 6);

        speedMap.put(3, 5);
        speedMap.put(13, 5);

        speedMap.put(4, 4);
        speedMap.put(12, 4);

        speedMap.put(5, 3);
        speedMap.put(11, 3);

        speedMap.put(6, 2);
        speedMap.put(10, 2);

        speedMap.put(7, 1);
        speedMap.put(9, 1);
    }

    /**
     * Executes the separate thread which change frames and change time stamp label value.
     */
    private class VideoTimerTask extends TimerTask {

        @Override
        public void run() {

            // While paused, the accumulator does not grow and no message is sent, so playback
            // resumes with the same partial interval.
            if(isPaused) {
                return;
            }

            invokingInterval += baseTimeForOneFrame;

            // At speed 1 with a 40 ms base, the accumulator reaches 280 on the seventh tick, so
            // the frame changes every seventh tick.
            if (invokingInterval >= timeForOneFrame) {

                if(isPrevPicShowed) {
                    if(isPlayingForward) {
                        setCurrentFrameNumber(currentFrameNumber + 1);
                    }
                    else if (currentFrameNumber > 0) {
                        setCurrentFrameNumber(currentFrameNumber - 1);
                    }

                    // Reset only after a step. After a retry the accumulator stays full, so the
                    // next tick tries again at once.
                    invokingInterval = 0D;

                    // Only frames 1 to frameAmount - 1 are drawn. The number itself can still step
                    // past the last frame, but not below 0.
                    if(currentFrameNumber > 0 && currentFrameNumber < libraryWrapper.getFrameAmount()) {
                        isPrevPicShowed = surface.showPicture(libraryWrapper.getFrame(currentFrameNumber), currentFrameNumber, !needRotate);
                    }
                }
                else {
                    // The previous frame was not shown yet, so retry the current one
                    isPrevPicShowed = surface.showPicture(libraryWrapper.getFrame(currentFrameNumber), currentFrameNumber, !needRotate);
                }

                // Reverse playback stops at frame 0.
                isPlaying = currentFrameNumber != 0;

                isVideoAtTheEnd = currentFrameNumber >= libraryWrapper.getFrameAmount();
            }

            if(handler != null) {
                // The frame number is sent as the message what on every unpaused tick, even when
                // no frame was stepped.
                handler.sendEmptyMessage(currentFrameNumber);
            }
        }
    }
}
