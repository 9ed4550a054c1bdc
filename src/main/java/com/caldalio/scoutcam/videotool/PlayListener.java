/*
 * Receives playback events: start, pause, first and last frame, and each progress step.
 */
package com.caldalio.scoutcam.videotool;

public interface PlayListener {
   void onStart(int frameLength, int position);

   void onPause(int position);

   void onFirstFrame();

   void onLastFrame(int position);

   void onProgress(int current);
}
