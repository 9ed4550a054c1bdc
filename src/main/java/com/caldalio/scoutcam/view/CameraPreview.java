/*
 * Surface that shows a camera's live preview and reports its size. The Camera is handed in through
 * setCameraForPreview; whenever the surface changes, the preview is stopped, rebound to this
 * surface and restarted, and a CAMERA_PREVIEW_CHANGED message goes to the registered Handler. A
 * failed rebind only sets the error code.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	public static final String TAG = "CameraPreview";
	/**
	 * The what value of the empty message sent after each surface change.
	 */
	public static final int CAMERA_PREVIEW_CHANGED = 10;

	private SurfaceHolder holder;
	private Camera camera;
	private Handler actionHandler;
	private int surfaceHeight;
	private int surfaceWidth;

	/**
	 * 0 until binding the preview display throws IOException, then 1; nothing here resets it.
	 */
	private int errorCode;

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHolder();
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHolder();
	}

	public CameraPreview(Context context) {
		super(context);
		initHolder();
	}

	private void initHolder() {
		holder = getHolder();
		holder.addCallback(this);
		// Push buffers is the surface type the Camera preview needs on older Android versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.e(TAG, "Surface changed");
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		surfaceHeight = h;
		// Stored before the null-surface check, so the getters report the new size even when the
		// preview is not restarted.
		surfaceWidth = w;

		if (this.holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				Log.e(TAG, "Error during preview stoping.");
			}
		}

		if (camera != null) {
			try {
				camera.setPreviewDisplay(getHolder());
				camera.startPreview();
			} catch (IOException e) {
				errorCode = 1;
			}
		}

		if (actionHandler != null) {
			// Sent whether or not a camera is set and whether or not the rebind succeeded.
			actionHandler.sendEmptyMessage(CAMERA_PREVIEW_CHANGED);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void addSurfaceChangeHandler(Handler actionHandler) {
		this.actionHandler = actionHandler;
	}

	public int getViewsHeight() {
		return surfaceHeight;
	}

	public int getViewsWidth() {
		return surfaceWidth;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public void setCameraForPreview(Camera camera) {
		this.camera = camera;
	}

	public SurfaceHolder getSurfaceHolder() {
		return this.holder;
	}
}
