/*
 * Wraps one shared Android Camera and a MediaRecorder so callers can show a preview, take JPEG
 * pictures and record MP4 video into the folder from FileManager.getVideoDir. getInstance builds
 * the single object on first use, and its constructor opens the camera. setCameraPreviewSurface
 * must run before preview or recording, since both read that view's holder. Pictures arrive
 * through the picture callback, which decodes and saves them before posting a message. Video goes
 * through prepareVideoRecorder, which picks a frame size, unlocks the camera and hands it to a
 * fresh MediaRecorder. Each finished action reaches the handler as a CAMERA_ code in Message.what.
 */
package com.caldalio.scoutcam.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldalio.scoutcam.view.PrimitiveDrawingSurface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 
 * Singleton class which contains methods which allow to manage with camera hardware
 * 
 * @see Camera
 * @see MediaRecorder
 * @see Camera.Size
 * 
 */

public class CameraManager {
	
	/**
	 * Stores context and handler in the static fields before opening the camera, because
	 * getCameraInstance checks for camera hardware through that context.
	 */
	private CameraManager(Context appContext, Handler handler) {
		context = appContext;
		cameraHandler = handler;
		getCameraInstance();
	}

	/**
	 * Creates the shared object only on the first call, but every call overwrites the static
	 * context and handler, so messages go to the handler passed most recently.
	 */
	public static CameraManager getInstance(Context appContext, Handler handler) {
		if (instance == null) {
			instance = new CameraManager(appContext, handler);
		}
		context = appContext;
		cameraHandler = handler;
		return instance;
	}

	/**
	 * Opens the default camera only when the device has one and none is held yet; otherwise it
	 * returns the held camera, which stays null on a device without a camera.
	 */
	public Camera getCameraInstance() {
		if (AppUtils.deviceHasCamera(context) && camera == null) {
			camera = Camera.open();
		}
		return camera;
	}

	// set preview surface
	public void setCameraPreviewSurface(SurfaceView view) {
		// Kept for startVideoPreview and prepareVideoRecorder, which both draw on this view's
		// holder.
		preview = view;
	}

	// release camera
	public void releaseCamera() {
		if (camera != null) {
			camera.release();
			// Clearing the field lets a later getCameraInstance call open the camera again.
			camera = null;
		}
	}

	// set camera orientation
	public void configureCameraOrientation() {
		// Turns the preview by 90 degrees; the camera must already be open, since no null check is
		// made here.
		camera.setDisplayOrientation(90);
	}

	// get picture
	public void getPicture() {
		// The callback runs later, after capture; only the JPEG callback is given, so shutter and
		// raw data get no handling.
		if (camera != null)
			camera.takePicture(null, null, pictureHandler);
	}

	public void startVideoPreview(SurfaceHolder holder) {
		if (camera != null) {
			try {
				// Uses the holder of the view set through setCameraPreviewSurface, so that view
				// must be set first.
				camera.setPreviewDisplay(preview.getHolder());
				camera.startPreview();
			} catch (IOException ex) {
				// A failed start is only logged; the caller gets no signal.
				Log.d("CameraManager", "Error: video preview starting failed!");
			}
		}
	}

	public void stopVideoPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	// getters for path to file and file name
	public String getPathForLastMediaFile() {
		return pathToFile;
	}

	public String getLastFileName() {
		return lastFileName;
	}

	public Bitmap getLastTakedPicture() {
		return lastPicture;
	}

	// -----------------------------VIDEO RECORDING METHODS--------------------------------------

	// start video recording
	public boolean startVideoRecording() {
		boolean result = false;
		if (prepareVideoRecorder()) {
			// start runs only after a successful prepare; on failure prepareVideoRecorder has
			// already released the recorder and relocked the camera.
			mediaRecorder.start();
			informAboutCameraAction(CAMERA_VIDEO_REC_STARTED);
			result = true;
		}
		return result;
	}

	// stop video recording
	public void stopVideoRecording() {
		// Stops the recorder that startVideoRecording started; releasing it afterwards also
		// relocks the camera for preview and pictures.
		mediaRecorder.stop();
		releaseMediaRecorder();
		informAboutCameraAction(CAMERA_VIDEO_REC_ENDED);
	}

	// release media recorder
	public void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
			// The camera was unlocked for the recorder in prepareVideoRecorder; lock returns it to
			// this process before further camera calls.
			camera.lock();
		}
	}

	// get recorded video sizes
	public Camera.Size getRecordedVideoSizes() {
		// Size chosen by the last prepareVideoRecorder call, null before any recording.
		return videoSize;
	}

	// prepare video recorder
	@SuppressLint("NewApi")
	private boolean prepareVideoRecorder() {
		int i = 0;
		camera = getCameraInstance();
		// Starts from the drawing surface's default size, so a supported size replaces it only
		// when it matches a rule below.
		videoSize = camera.new Size(PrimitiveDrawingSurface.DEFAULT_VIDEO_WIDTH,
				PrimitiveDrawingSurface.DEFAULT_VIDEO_HEIGHT);
		params = camera.getParameters();
		boolean result;
		// Raw parameter keys ask the driver for portrait orientation with no extra rotation.
		params.set(ORIENTATION, "portrait");
		params.set(ROTATION, 0);
		// get all available discrete video sizes
		List<Camera.Size> sizes = null;
		// On Honeycomb and above the recorder's own video sizes are tried first;
		// getSupportedVideoSizes returns null when video and preview share sizes, which sends
		// control to the preview list below.
		if (AppUtils.isHoneycombHigher()) {
			sizes = params.getSupportedVideoSizes();
			if (sizes != null) {
				for (i = 0; i < sizes.size(); i++) {
					// Both bounds are MAX_VIDEO_WIDTH (320), so only entries exactly 320 wide
					// match, and one is taken only when wider than the current width: a default
					// under 320 plus a 320x240 entry gives 320x240, while a default of 320 or more
					// stays.
					if ((sizes.get(i).width >= MAX_VIDEO_WIDTH)
							&& (sizes.get(i).width <= MAX_VIDEO_WIDTH)) {
						if (videoSize.width < sizes.get(i).width) {
							videoSize.width = sizes.get(i).width;
							videoSize.height = sizes.get(i).height;
						}
					}
				}
			}
		}
		// Reached when no video-size list was read; the last preview entry exactly
		// ORDINARY_VIDEO_WIDTH wide wins, with no width comparison.
		if (sizes == null) {
			sizes = params.getSupportedPreviewSizes();
			if (sizes != null) {
				for (i = 0; i < sizes.size(); i++) {
					if ((sizes.get(i).width >= ORDINARY_VIDEO_WIDTH)
							&& (sizes.get(i).width <= ORDINARY_VIDEO_WIDTH)) {
						videoSize.width = sizes.get(i).width;
						videoSize.height = sizes.get(i).height;
					}
				}
			} else {
				// With no size list at all, the size falls back to 320x240.
				videoSize = camera.new Size(ORDINARY_VIDEO_WIDTH, ORDINARY_VIDEO_HEIGHT);
			}
		}
		Log.d("CameraManager", "Selected video size: " + videoSize.width + "x" + videoSize.height);
		camera.setParameters(params);
		params = camera.getParameters();
		// The camera must be unlocked before MediaRecorder.setCamera so the recorder can drive it;
		// releaseMediaRecorder relocks it.
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		// Sources must be set before setProfile. The profile sets the encoder, which may be set only
		// once, so the QUALITY_LOW profile carries H264 and the chosen size instead.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// Output format and bit rates stay as the low-quality profile gives them.
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		profile.videoCodec = MediaRecorder.VideoEncoder.H264;
		profile.videoFrameWidth = videoSize.width;
		profile.videoFrameHeight = videoSize.height;
		mediaRecorder.setProfile(profile);
		// Preview goes to the same view's surface, so setCameraPreviewSurface must have been
		// called.
		mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
		// Builds a fresh name of VIDEO_, the time as yyyy_MM_dd_HH_mm_ss and .mp4, which also
		// replaces lastFileName before recording starts.
		mediaRecorder.setOutputFile(getOutputFile(CAMERA_VIDEO_REC_ENDED).getAbsolutePath());
		try {
			mediaRecorder.prepare();
			result = true;
		} catch (IllegalStateException e) {
			// Releasing here also relocks the camera, so a failed prepare leaves it usable for
			// preview.
			releaseMediaRecorder();
			Log.e("CameraManager", "IllegalStateException during preparing MediaRecorder. Error log "
					+ e.getMessage());
			result = false;
		} catch (IOException e) {
			releaseMediaRecorder();
			Log.e("CameraManager", "IOException during preparing MediaRecorder. Error log " + e.getMessage());
			result = false;
		}
		return result;
	}

	// -----------------------------PICTURE TAKING CALLBACK----------------------------------------

	private Camera.PictureCallback pictureHandler = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Saves before notifying, so a handler reading getLastTakedPicture or getLastFileName
			// on CAMERA_PICTURE_TAKEN sees this picture; the message is sent whatever savePicture
			// returns.
			savePicture(data);
			informAboutCameraAction(CAMERA_PICTURE_TAKEN);
		}
	};

	// -----------------------------SERVICE METHODS--------------------------------------------------

	// send message to camera handler
	private void informAboutCameraAction(int actionType) {
		// Only the three CAMERA_ codes are sent; any other value, or a null handler, sends
		// nothing.
		Message msg = Message.obtain();
		if (cameraHandler != null) {
			if (actionType == CAMERA_PICTURE_TAKEN) {
				msg.what = CAMERA_PICTURE_TAKEN;
				cameraHandler.sendMessage(msg);
			} else if (actionType == CAMERA_VIDEO_REC_STARTED) {
				msg.what = CAMERA_VIDEO_REC_STARTED;
				cameraHandler.sendMessage(msg);
			} else if (actionType == CAMERA_VIDEO_REC_ENDED) {
				msg.what = CAMERA_VIDEO_REC_ENDED;
				cameraHandler.sendMessage(msg);
			}
		}
	}

	// save taken picture to the video folder
	private boolean savePicture(byte[] data) {
		File pictureFile;
		// The name is taken before decoding, so lastFileName changes even if writing then fails.
		if ((pictureFile = getOutputFile(CAMERA_PICTURE_TAKEN)) != null) {
			FileOutputStream fos = null;
			try {
				// Keeps a decoded Bitmap for getLastTakedPicture, while the raw JPEG bytes go to
				// disk unchanged.
				lastPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
				fos = new FileOutputStream(pictureFile);
				fos.write(data);
			} catch (FileNotFoundException e) {
				Log.e("CameraManger", "Error during writing photo!");
				// Returning inside try still runs finally, so the stream is closed first.
				return false;
			} catch (IOException e) {
				Log.e("CameraManger", "Error during writing photo!");
				return false;
			} finally {
				if (fos != null) {
					try {
						// A failed close is ignored, so a write that succeeded still returns true.
						fos.close();
					} catch (IOException ex) {

					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	// returns output file with unique name
	private File getOutputFile(int actionType) {
		// getVideoDir creates the folder when needed; pictures and videos share it.
		File directory = FileManager.getVideoDir();
		StringBuilder stringBuilder = new StringBuilder();
		File file = null;
		if (actionType == CAMERA_PICTURE_TAKEN) {
			stringBuilder.append(PICTURE_PREFICS);
			// Names have one-second resolution, so two files of the same kind within one second
			// get the same name.
			stringBuilder.append(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
			stringBuilder.append(PICTURE_FORMAT);
			lastFileName = stringBuilder.toString();
			file = new File(directory.getAbsolutePath() + File.separator + lastFileName);
		} else if (actionType == CAMERA_VIDEO_REC_ENDED) {
			stringBuilder.append(VIDEO_PREFICS);
			stringBuilder.append(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
			stringBuilder.append(VIDEO_FORMAT);
			lastFileName = stringBuilder.toString();
			file = new File(directory.getAbsolutePath() + File.separator + lastFileName);
		}
		// Any other action code returns null, which savePicture treats as failure.
		return file;
	}

	/**
	 * Null until opened and again after releaseCamera.
	 */
	private Camera camera;
	private MediaRecorder mediaRecorder;
	private Camera.Parameters params;
	private SurfaceView preview;
	private Camera.Size videoSize;
	private Bitmap lastPicture;
	private String pathToFile;
	private String lastFileName;
	private static CameraManager instance;
	/**
	 * Static so getInstance can refresh them on every call; context is read by getCameraInstance.
	 */
	private static Context context;
	private static Handler cameraHandler;
	private final String DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
	private final String PICTURE_FORMAT = ".jpg";
	private final String VIDEO_FORMAT = ".mp4";
	private final String PICTURE_PREFICS = "PIC_";
	private final String VIDEO_PREFICS = "VIDEO_";
	private final String ORIENTATION = "orientation";
	private final String ROTATION = "rotation";
	private final int MAX_VIDEO_DURATION = 30000;
	private final int MAX_VIDEO_WIDTH = 320;
	private final int ORDINARY_VIDEO_WIDTH = 320;
	private final int ORDINARY_VIDEO_HEIGHT = 240;
	/**
	 * Values placed in Message.what so handlers can tell actions apart.
	 */
	public static int CAMERA_PICTURE_TAKEN = 1;
	public static int CAMERA_VIDEO_REC_STARTED = 2;
	public static int CAMERA_VIDEO_REC_ENDED = 3;
}
