/*
 * Plays a list of image files as a slideshow on a CameraPreview surface. setPicturesList and
 * startAnimation(true) must both be called before start(). Without a list, run returns at once,
 * and the loop only runs while isRunning is true. Each pass checks the elapsed time against
 * playingSpeed, decodes the next file, and draws it scaled to the view on a black background.
 */
package com.caldalio.scoutcam.drawing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.SurfaceHolder;

import com.caldalio.scoutcam.view.CameraPreview;

public class SurfaceDrawingThread extends Thread {

	private SurfaceHolder surfaceHolder;

	/**
	 * Milliseconds of the last frame change. Because it is set in the constructor, the first
	 * picture appears one interval after construction rather than immediately.
	 */
	private long lastUpdateTime;

	/**
	 * Index of the next file to decode. Once it reaches the list length, no further pictures are
	 * drawn, but the loop keeps running until isRunning becomes false.
	 */
	private int lastShowedPicture;

	/**
	 * Minimum gap between pictures, in milliseconds.
	 */
	private long playingSpeed = 1000;

	private CameraPreview surfaceView;

	private Bitmap bitmap;

	private String[] picturesList;

	private Resources appResources;

	private float xScale;

	private float yScale;

	private Matrix translationMatrics;

	private volatile boolean isRunning;

	public SurfaceDrawingThread(CameraPreview view, Resources resources) {
		surfaceView = view;

		surfaceHolder = view.getHolder();

		appResources = resources;

		translationMatrics = new Matrix();

		lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		if (picturesList == null) {
			return;
		}

		while (isRunning) {
			long currentTime = System.currentTimeMillis();

			// Example: with playingSpeed 500 and a last update at t=1000, the next file is decoded
			// only once currentTime exceeds 1500.
			if (currentTime - lastUpdateTime > playingSpeed && lastShowedPicture < picturesList.length) {
				if (bitmap != null) {
					// The previous bitmap is released before its field is replaced.
					bitmap.recycle();
				}

				lastUpdateTime = currentTime;

				bitmap = BitmapFactory.decodeFile(picturesList[lastShowedPicture]);
				lastShowedPicture++;
				// A missing or unreadable picture is skipped.
				if (bitmap == null) {
					continue;
				}
			} else {
				continue;
			}

			initMatrixScale(surfaceView, bitmap);

			Canvas canvas = null;

			try {
				canvas = surfaceHolder.lockCanvas();

				synchronized (surfaceHolder) {
					canvas.drawColor(Color.BLACK);

					canvas.drawBitmap(bitmap, translationMatrics, null);
				}
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Passing false ends the run loop on its next check.
	 */
	public void startAnimation(boolean isEnabled) {
		isRunning = isEnabled;
	}

	public void setPalyingSpeed(long playingSpeed) {
		this.playingSpeed = playingSpeed;
	}

	public void setPicturesList(String[] picturesList) {
		this.picturesList = picturesList;
	}

	/**
	 * A zero xScale marks the scale as not yet computed, so it is derived once from the first
	 * decoded bitmap and reused for all later ones. Each axis is scaled separately to fill the
	 * view. For example, a 1280x720 view and a 640x360 bitmap give a scale of 2 on both axes.
	 */
	private void initMatrixScale(CameraPreview editorView, Bitmap bitmap) {
		if (xScale == 0) {
			yScale = (float) editorView.getViewsHeight() / bitmap.getHeight();

			xScale = (float) editorView.getViewsWidth() / bitmap.getWidth();

			translationMatrics.postScale(xScale, yScale);
		}
	}
}
