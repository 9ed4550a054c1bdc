/*
 * Plays a sequence of bitmap files onto a surface at about 12 frames per second on its own Looper
 * thread, painting the user's figures into each frame and handing frames to a SavingThread while
 * recording. run() starts the saver; then each FrameHandler message schedules the next one,
 * decodes a frame, lets FigureDrawer draw into it, scales it onto the surface and queues it for
 * saving. When the provider has no more bitmaps or the thread is interrupted, the handler tells
 * the saver to exit and quits the looper. Touches are mapped back to bitmap coordinates using the
 * spare width of the last drawn frame.
 */
package com.caldalio.scoutcam.videotool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.caldalio.scoutcam.utils.AppUtils;
import com.caldalio.scoutcam.videotool.figure.FigureDrawer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SurfaceDrawer extends Thread implements View.OnTouchListener {

  /**
   * Integer division gives 83 ms between frames, slightly over 12 per second.
   */
  public static final int DRAWING_DELAY = 1000 / 12;
  public static final int FRAME_RATE = 12;
  public static final String TAG = SurfaceDrawer.class.getSimpleName();
  /**
   * Frames drawn so far, used only for the rate logged at the end.
   */
  int drawCounter;
  private final List<Point> mPoints = new LinkedList<>();
  private FrameHandler mFrameHandler;
  private SurfaceHolder mSurfaceHolder;
  private FigureDrawer mFigureDrawer;
  private Paint mBitmapPaint = new Paint();
  private int mBitmapWidth;
  private int mBitmapHeight;
  private ImageProvider mImageProvider;
  private boolean mDrawing = true;
  /**
   * Spare surface width and height left after fitting the bitmap, written by updateScaleMatrix on
   * this thread and read by onTouch on the UI thread.
   */
  private static float mRedundantXSpace;
  private static float mRedundantYSpace;
  private SavingThread mSavingThread;
  /**
   * Time of the first frame message; 0 until that message arrives.
   */
  long startTime;

  public SurfaceDrawer(SurfaceHolder holder, ImageProvider imageProvider, FigureDrawer figureDrawer) {
    super(TAG);
    mSurfaceHolder = holder;
    mFigureDrawer = figureDrawer;
    mImageProvider = imageProvider;
    File file = mImageProvider.nextBitmapFile();
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bounds are decoded, giving the bitmap size that onTouch needs without loading
    // pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    mBitmapWidth = options.outWidth;
    mBitmapHeight = options.outHeight;
    // The saver gets FRAME_RATE, so normalizeFrameRate pads to this drawer's 12 fps.
    mSavingThread = new SavingThread(mImageProvider, FRAME_RATE);
  }

  public void surfaceChanged(SurfaceHolder holder){
    mSurfaceHolder = holder;
  }

  @Override
  public void run() {
    mSavingThread.start();
    // The handler is created after Looper.prepare so it binds to this thread's looper; the first
    // message starts the frame chain, and loop blocks until quit.
    Looper.prepare();
    mFrameHandler = new FrameHandler();
    mFrameHandler.sendEmptyMessage(0);
    Looper.loop();
  }

  public void startRecording() {
    mSavingThread.startRecording();
  }

  public Thread stopRecording() {
    // Marks the thread interrupted so the next frame message takes the exit branch, while mDrawing
    // false stops drawing until then. The returned saver thread ends once it has written and
    // renamed the recording.
    interrupt();
    mDrawing = false;
    mSavingThread.stopRecording();
    return mSavingThread;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int width = v.getWidth();
    int height = v.getHeight();
    // Maps view coordinates to bitmap coordinates before FigureDrawer sees the event: the inverse
    // of updateScaleMatrix, one scale for both axes after half the spare width is taken off.
    float scale = Math.min(width / (float) mBitmapWidth, height / (float) mBitmapHeight);
    event.setLocation((event.getX() - mRedundantXSpace / 2) / scale, event.getY() / scale);
    return mFigureDrawer.onTouch(event);
  }

  public void setFigureType(int figureType) {
    mFigureDrawer.setFigureType(figureType);
  }

  public boolean isRecording() {
    return mSavingThread.isRecording();
  }

  public File getThumbnail() {
    return mSavingThread.getThumbnail();
  }

  private class FrameHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Set on the first message only, so the logged rate covers the whole playback.
      if (startTime == 0){
        startTime = System.currentTimeMillis();
      }
      if (!isInterrupted() && mImageProvider.hasNextBitmap()) {
        // The next frame is scheduled before drawing, so the 83 ms interval counts from the start
        // of this frame instead of adding the drawing time.
        sendMessageDelayed(new Message(), DRAWING_DELAY);
        if (mDrawing) {
          Matrix matrix = new Matrix();
          Bitmap bitmap = createBitmap(mImageProvider.nextBitmapFile());
          try {
            Canvas surfaceCanvas = mSurfaceHolder.lockCanvas();
            try {
              Canvas canvas = new Canvas(bitmap);
              // Figures are painted into the frame bitmap itself, so the saved frames include
              // them.
              if (mFigureDrawer.canDraw()) {
                synchronized (mPoints) {
                  mFigureDrawer.draw(canvas);
                }
              }
              updateScaleMatrix(bitmap, matrix, surfaceCanvas.getWidth(), surfaceCanvas.getHeight());
              synchronized (mSurfaceHolder) {
                surfaceCanvas.drawBitmap(bitmap, matrix, mBitmapPaint);
              }
            } finally {
              mSurfaceHolder.unlockCanvasAndPost(surfaceCanvas);
            }
          } catch (IllegalArgumentException e) {
            interrupt();
          }
          if (mSavingThread.isRecording()) {
            // put compresses the frame before returning, so the bitmap can be recycled right
            // after.
            mSavingThread.put(bitmap);
            bitmap.recycle();
          }
          drawCounter++;
        }
      } else {
        try {
          mSavingThread.safeExit();
        } catch (IOException e) {
          e.printStackTrace();
        }
        interrupt();
        // No more frames are queued, so the looper ends and with it this thread.
        getLooper().quit();
        // Whole seconds, so the rate is only logged after at least one second and is rounded down
        // by integer division.
        long timeTaken = (System.currentTimeMillis() - startTime)/1000;
        if (timeTaken > 0) {
          Log.e(TAG, "FrameRate = " + drawCounter / timeTaken);
        }
      }
    }

    /**
     * Fits the bitmap inside width by height with one scale, centred horizontally and kept at the
     * top. Example: 640x480 on 1920x1080 gives scale min(3, 2.25) = 2.25, scaled width 1440, spare
     * width 480 and a 240 px shift, with spare height 0.
     */
    private void updateScaleMatrix(Bitmap src, Matrix matrix, int width, int height) {
      int bWidth = src.getWidth();
      int bHeight = src.getHeight();
      float scaleX = width / (float) bWidth;
      float scaleY = height / (float) bHeight;
      float scale = Math.min(scaleX, scaleY);
      matrix.setScale(scale, scale);
      mRedundantXSpace = (width - scale * bWidth);
      mRedundantYSpace = (height - scale * bHeight);
      matrix.postTranslate(mRedundantXSpace / 2, 0);
    }

    /**
     * Decodes a mutable RGB_565 bitmap, which new Canvas(bitmap) needs for figures to be drawn on
     * it. Before Honeycomb inMutable is not available, so the decoded image is copied to a mutable
     * one and the source recycled.
     */
    private Bitmap createBitmap(File bitmapFile) {
      Bitmap srcBitmap;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      if (AppUtils.isHoneycombHigher()) {
        options.inMutable = true;
        srcBitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
      } else {
        Bitmap source = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
        srcBitmap = source.copy(Bitmap.Config.RGB_565, true);
        source.recycle();
      }
      return srcBitmap;
    }
  }
}
