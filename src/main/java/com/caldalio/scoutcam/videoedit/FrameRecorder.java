package com.caldalio.scoutcam.videoedit;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldalio.scoutcam.utils.CameraManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Class represents <b>low-level</b> camera working logic:
 * configuring camera, providing access to Camera object, providing facilities for photo
 * and video capturing, manage current camera preview. <br/>
 * <br/>Should be used by other higher-level classes and features
 *
 */
public class FrameRecorder implements Camera.PreviewCallback {

	/**
	 * Standard width and height of frame, 
	 * which is not necessary, because next config in list will be more oversize
	 * (VGA has the 640/480 aspect ratio)
	 * 640x480
	 */
	public static final int DEFAULT_PREVIEW_HEIGHT = 480;
	public static final int DEFAULT_PREVIEW_WIDTH = 640;

	/**
	 * Identifier of operation of photo taking
	 */
	public static int CAMERA_PICTURE_TAKEN = 1;
	/**
	 * Shows that video recording had been started
	 */
	public static int CAMERA_VIDEO_REC_STARTED = 2;
	/**
	 * Shows that video recording had been finished
	 */
	public static int CAMERA_VIDEO_REC_ENDED = 3;

	/**
	 * System object, providing access to camera
	 */
	private Camera camera;
	/**
	 * SurfaceView for camera preview image output
	 */
	private SurfaceView preview;
	/**
	 * Writes captured preview frames to archive
	 */
	private PictureSaver mPictureSaver;
	/**
	 * For sending messages about completing of end version of photo
	 * of camera parent Activity
	 */
	private Handler cameraHandler;
	/**
	 * Flag: if hidden video recorder is working now
	 */
	private boolean isRecording;

	/**
	 * Class constructor (without Preview component). Just opens a camera
	 *
	 */
	public FrameRecorder(Context context, Handler handler) {
		// The camera comes from the CameraManager instance. configureCameraPreview dereferences
		// it, so it must be non-null here.
		mPictureSaver = new PictureSaver(context);
		cameraHandler = handler;
		this.camera = CameraManager.getInstance(
				context, handler).getCameraInstance();
		configureCameraPreview(camera);
	}

	/**
	 * Starts camera preview on the SurfaceView set before
	 * @param surfaceHolder Not used, holder of the preview SurfaceView is taken
	 */
	public void startVideoPreview(SurfaceHolder surfaceHolder) {
		if (camera != null) {
			try {
				// sets what view would show camera preview
				camera.setPreviewDisplay(preview.getHolder());
				camera.startPreview();
			} catch (IOException e) {
				Log.d("CameraManager", "Error: video preview starting failed!");
			}
		}
		
	}

	/**
	 *  Tell your camera object to provide you with 
	 *  a copy of the image data while it's showing the preview
	 */
	public void beginPreviewFramesListening() {
		// There is no null check, so this must not be called after releaseCamera.
		camera.setPreviewCallback(this);
	}

	/**
	 * On stopping using camera object, must stop video preview
	 * and release camera to make it available again
	 */
	public void stopVideoPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * For per-case usage when camera object is no more needed
	 */
	public void releaseCamera() {
		if (camera != null) {
			camera.release();
			// Nulling the field makes the later null checks skip a released camera.
			camera = null;
		}
	}

	/**
	 * Configures preview image on the screen
	 */
	public void configureCameraOrientation() {
		// camera image will be scaled to the portrait of camera preview View
		// this line performs a 90 degrees correction
		camera.setDisplayOrientation(90);
	}

	/**
	 * Initialization of preview component
	 * @param preview Simple SurfaceView object for camera preview
	 */
	public void setCameraPreviewSurface(SurfaceView preview) {
		this.preview = preview;
	}

	/**
	 * Switches on hidden video recording
	 */
	public void startPictureCapturing() {
		// until flag isRecording is false, 
		// onPreviewFrame will write to archive nothing
		isRecording = true;
		// The flag is set before notifying, so frames may be saved as soon as listeners hear of
		// the start.
		informAboutCameraAction(CAMERA_VIDEO_REC_STARTED);
	}

	/**
	 * Switching off hidden video recording
	 */
	public void pausePictureCapturing() {
		isRecording = false;
		informAboutCameraAction(CAMERA_VIDEO_REC_ENDED);
	}
	
	public void releaseRecorder() {
		if (camera != null) {
			// Stops onPreviewFrame calls but keeps the camera open and previewing.
			camera.setPreviewCallback(null);
		}
	}

	/**
	 * Invoked for every frame that arrives during camera rpeview
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// when hidden video recording is working
		if (isRecording) {
			// Preview size is read per frame, so the saver gets whatever size the camera currently
			// reports. Frames arriving while isRecording is false are dropped.
			mPictureSaver.writePictureToArchive(
					data, 
					camera.getParameters().getPreviewSize().width, 
					camera.getParameters().getPreviewSize().height);
		}
	}

	/**
	 * Provides auto-preview of camera working
	 * @param camera Camera object, which needs for set-up
	 */
	private void configureCameraPreview(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		// devices have different sizes of preview. But i decided to make stable one!
		// If I choose sizse without switch, I can't setPreviewSize, though getPreviewSize.width and
		// height shows the exact correct numbers!
		for (Iterator<Camera.Size> it = sizes.iterator(); it.hasNext(); ) {
			Camera.Size cur = it.next();
			// The last supported size with width 640 wins. If none exists, the camera keeps its
			// default size.
			if (cur.width == DEFAULT_PREVIEW_WIDTH) {
				params.setPreviewSize(cur.width, cur.height);
			}
		}
		// set preview in recording fps (15-30)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// available only for Gingerbread and higher
			List<int[]> fpsIntervals = params.getSupportedPreviewFpsRange();

			// problem: devices, configured in fps interval, doesnt concide with fps of preview
			// and lead to inconcidence of energy exposure time threshold (1/60 sec) to real light conditions
			// lead to experimental knowldge of its preferable fps interval
			if (fpsIntervals != null) {
				// Ranges are in fps times 1000. The last range whose maximum falls in 15..30 fps
				// wins. Integer division lets 30999 count as 30, while 31000 counts as 31 and is
				// rejected.
				for (Iterator<int[]> it = fpsIntervals.iterator(); it.hasNext(); ) {
					int[] currentRange = it.next();
					if ((currentRange[1] / 1000) >= 15 
							&& (currentRange[1] / 1000) <= 30) {
						params.setPreviewFpsRange(currentRange[0], currentRange[1]);
					}
				}
			}
		}
		else {
			// for devices with Android version less than Gingerbread
			List<Integer> frameRates = params.getSupportedPreviewFrameRates();
			// !!!same as gingerbread note
			if (frameRates != null) {
				// The last rate between 15 and 30 wins. With no such rate the default stays.
				for (Iterator<Integer> it = frameRates.iterator(); it.hasNext(); ) {
					int current = it.next();
					if (current >= 15 && current <= 30)
						params.setPreviewFrameRate(current);
				}
			}
		}
		// All choices are applied in one call. Camera.setParameters throws a RuntimeException if
		// the camera rejects them.
		camera.setParameters(params);
	}

	/**
	 * Sends to parent class about action, which is just completed by camera hardware
	 * Camera class doesnt want to wait for action!
	 * @param action
	 */
	private void informAboutCameraAction(int action) {
		Message informer = Message.obtain();
		if (cameraHandler != null) {
			// Codes other than the three listed are not sent.
			if (action == CAMERA_PICTURE_TAKEN) {
				// set signal onPhotoTaken
				informer.what = CAMERA_PICTURE_TAKEN;
				// signal sending 
				cameraHandler.sendMessage(informer);
			} else if (action == CAMERA_VIDEO_REC_STARTED) {
				// set signal onVideoRecStarted
				informer.what = CAMERA_VIDEO_REC_STARTED;
				// signal sending
				cameraHandler.sendMessage(informer);
			} else if (action == CAMERA_VIDEO_REC_ENDED) {
				// set signal onVideoRecEnded
				informer.what = CAMERA_VIDEO_REC_ENDED;
				// signal sending
				cameraHandler.sendMessage(informer);
			}
		}
	}

	/**
	 * Provides access to PictureSaver object to "class owner"
	 * @return PictureSaver object (its reference)
	 */
	public PictureSaver getPictureSaver() {
		return mPictureSaver;
	}

	/**
	 * Clearing up memory, freeing camera
	 */
	public void stopWork() {
		releaseCamera();
	}

}
