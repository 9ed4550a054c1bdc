/*
 * Hosts frame playback in a SurfaceView and forwards recording, figure and thumbnail calls to the
 * current SurfaceDrawer. setContentVideo must come first: it creates the FileBitmapProvider that
 * every drawer constructor reads a bitmap file from, and registers a drawer as the touch listener.
 * Each surface creation builds and starts a new drawer sharing the same FigureDrawer, so figures
 * outlive the surface, and surface destruction interrupts it.
 */
package com.caldalio.scoutcam.videotool;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.videotool.figure.FigureDrawer;

import java.io.File;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

  private static final String TAG = VideoSurfaceView.class.getSimpleName();
  private SurfaceDrawer mSurfaceDrawer;
  private ImageProvider mImageProvider;
  private FigureDrawer mFigureDrawer;

  public VideoSurfaceView(Context context) {
    super(context);
    init();
  }

  public VideoSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    Log.e(TAG, "Surface constructor");
    getHolder().addCallback(this);
    // One FigureDrawer, starting with the curve type, is shared by every drawer this view creates,
    // which is why clearFigures can act on it directly.
    mFigureDrawer = new FigureDrawer(getResources(), FigureDrawer.FIGURE_CURVE);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.e(TAG, "Surface created");
    startDrawing();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.e(TAG, "Surface changed");
    // surfaceCreated runs before this and has already replaced the drawer, so the started drawer
    // receives the new holder.
    mSurfaceDrawer.surfaceChanged(holder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    stopDrawing();
  }

  private void startDrawing() {
    Log.e(TAG, "startDrawing");
    mSurfaceDrawer = new SurfaceDrawer(getHolder(), mImageProvider, mFigureDrawer);
    mSurfaceDrawer.start();
  }

  private void stopDrawing() {
    Log.e(TAG, "stopDrawing");
    // The interrupt makes the drawer's next frame message take its exit branch. The stopped
    // drawer stays the target of the recording and figure calls until a new surface replaces it.
    mSurfaceDrawer.interrupt();
  }

  public void setContentVideo(Video video) {
    mImageProvider = new FileBitmapProvider(video);
    mSurfaceDrawer = new SurfaceDrawer(getHolder(), mImageProvider, mFigureDrawer);
    // Touches go to this drawer, which is never started; surfaceCreated later builds a separate
    // started drawer for playback and recording, and both share mFigureDrawer.
    setOnTouchListener(mSurfaceDrawer);
  }

  public ImageProvider getImageProvider() {
    if (mImageProvider == null)
      throw new IllegalStateException("setContentVideo method should be called first");
    return mImageProvider;
  }

  public void startRecording() {
    mSurfaceDrawer.startRecording();
  }

  /**
   * Returns the saving thread, which keeps writing and renaming frames after this call;
   * getThumbnail stays null until it finishes.
   */
  public Thread stopRecording() {
    return mSurfaceDrawer.stopRecording();
  }

  public void setFigureType(int figureType) {
    mSurfaceDrawer.setFigureType(figureType);
  }

  public void clearFigures() {
    mFigureDrawer.clear();
  }

  public boolean isRecording() {
    return mSurfaceDrawer.isRecording();
  }

  public File getThumbnail() {
    return mSurfaceDrawer.getThumbnail();
  }
}
