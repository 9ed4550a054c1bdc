/*
 * Records a clip as captured preview frames and saves it as a new video row. onResume takes the
 * CameraManager instance and a fresh FrameRecorder, both sharing cameraEventHandler, binds the
 * preview surface, starts the preview and arms frame listening; the handler re-arms listening
 * after each preview change. onPause stops any running recording and releases the recorder and the
 * camera. The record button starts a one-second timer task and the picture saver's saving thread,
 * and a second press stops, tearing down the recorder and running ProgressAsyncTask. That task
 * waits for the saving thread, stores path, thumbnail, length and fps through the content
 * resolver, and opens the saving screen for the new id.
 */
package com.caldalio.scoutcam.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.adapter.RecordTimeManger;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.utils.CameraManager;
import com.caldalio.scoutcam.utils.FileManager;
import com.caldalio.scoutcam.videoedit.FrameRecorder;
import com.caldalio.scoutcam.view.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

public class VideoRecorderActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Flipped by handleRecordButtonPress and stopRecordingByTimer; while it is true, the back key
	 * is swallowed and onPause stops and saves the recording.
	 */
	private boolean isRecording;
	private boolean stopButtonPressed;
	private TextView recordTimer;
	private ImageView recordBtn;
	private CameraPreview videoPreview;
	private RelativeLayout infoLayout;
	private RecordTimeManger recTimeManager;
	private Timer recTimer;
	private FrameRecorder recorder;
	private CameraManager camManager;
	/**
	 * Id of the last inserted row, parsed from the URI that the insert returns.
	 */
	private int savedVideoId;
	private ImageView libraryButton;
	/**
	 * Taken from the picture saver when recording starts; saveVideoInfoInDb interrupts it and
	 * waits for it before reading the frames.
	 */
	private Thread mSavingThread;

	/**
	 * Built during field initialization on the main thread, so messages from CameraManager,
	 * FrameRecorder and the preview are handled on that thread.
	 */
	private Handler cameraEventHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CameraManager.CAMERA_PICTURE_TAKEN) {
				// nothing to do
			} else if (msg.what == CameraManager.CAMERA_VIDEO_REC_STARTED) {
				// nothing to do
			} else if (msg.what == CameraManager.CAMERA_VIDEO_REC_ENDED) {
				// nothing to do
			} else if (msg.what == CameraPreview.CAMERA_PREVIEW_CHANGED) {
				// a preview frame was captured, listen for the next one
				recorder.beginPreviewFramesListening();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_recorder);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		camManager = CameraManager.getInstance(this, cameraEventHandler);
		// A new FrameRecorder is made on every resume because onPause releases the previous one.
		recorder = new FrameRecorder(this, cameraEventHandler);
		videoPreview.addSurfaceChangeHandler(cameraEventHandler);
		recorder.setCameraPreviewSurface(videoPreview);
		recorder.configureCameraOrientation();
		videoPreview.setCameraForPreview(camManager.getCameraInstance());
		recorder.startVideoPreview(videoPreview.getHolder());

		// Arms listening for the first frame; cameraEventHandler re-arms it for each later frame.
		recorder.beginPreviewFramesListening();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording still running is stopped and saved; the recorder can then record again.
		if (isRecording) {
			stopRecording();
			isRecording = false;
		}
		// The preview lets go of the camera before the recorder and the camera are released.
		videoPreview.setCameraForPreview(null);
		recorder.releaseRecorder();
		camManager.releaseCamera();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While recording, back is consumed, so the screen cannot be closed that way until the
		// recording is stopped.
		if (keyCode == KeyEvent.KEYCODE_BACK && isRecording) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startRecordTimer() {
		recordTimer.setText(getString(R.string.analyzer_time_start));
		recTimeManager = new RecordTimeManger(recordTimer, this, recorder);
		recTimer = new Timer();
		// The task runs at once and then every 1000 ms on the Timer's own thread.
		recTimer.schedule(recTimeManager, 0, 1000);
		recordStartTime = System.currentTimeMillis();
	}

	/**
	 * Leaves isRecording unchanged; each caller flips it afterwards. The timer task and the Timer
	 * are both cancelled, so no tick runs after the stop.
	 */
	public void stopRecording() {
		recorder.releaseRecorder();
		recorder.stopVideoPreview();
		recorder.stopWork();

		if (recTimeManager != null) {
			recTimeManager.cancel();
			recTimeManager = null;
		}
		if (recTimer != null) {
			recTimer.cancel();
			recTimer = null;
		}

		recordBtn.setBackgroundResource(R.drawable.rec_btn_off);
		enableButtons(true);
		infoLayout.setVisibility(View.GONE);
		libraryButton.setClickable(true);
		// Saving runs off the UI thread behind a non-cancelable dialog.
		ProgressAsyncTask task = new ProgressAsyncTask();
		task.execute();
	}

	public void stopRecordingByTimer() {
		recordBtn.setBackgroundResource(R.drawable.rec_btn_off);
		infoLayout.setVisibility(View.GONE);
		// Shows 0:30 on the timer before the shared stop path runs.
		recordTimer.setText("0:30");
		stopRecording();
		// With a recording running, this toggles isRecording to false.
		isRecording = !isRecording;
	}

	private void initViews() {
		infoLayout = (RelativeLayout) findViewById(R.id.video_recorder_preview_info_holder);
		videoPreview = (CameraPreview) findViewById(R.id.video_recorder_preview_surface);
		recordTimer = (TextView) findViewById(R.id.video_recorder_rec_time);
		recordBtn = (ImageView) findViewById(R.id.video_recorder_record_btn);
		libraryButton = (ImageView) findViewById(R.id.video_recorder_library_btn);

		findViewById(R.id.video_recorder_info_btn).setOnClickListener(this);
		recordBtn.setOnClickListener(this);
		libraryButton.setOnClickListener(this);
	}

	private void handleRecordButtonPress() {
		if (isRecording) {
			recordBtn.setBackgroundResource(R.drawable.rec_btn_off);
			infoLayout.setVisibility(View.GONE);
			// Frame capture is paused before stopRecording releases the recorder.
			recorder.pausePictureCapturing();
			stopRecording();
			stopButtonPressed = true;
		} else {
			// The record button stays unclickable until the 1000 ms post in startVideoRecord
			// re-enables it, so a stop cannot come within the first second.
			recordBtn.setClickable(false);
			startVideoRecord();
			mSavingThread = recorder.getPictureSaver().getSavingThread();
			// Started here; saveVideoInfoInDb later interrupts and joins this same thread.
			mSavingThread.start();
		}
		// Uses the value before the toggle: a stop (true) makes the library button clickable
		// again, a start (false) makes it unclickable.
		libraryButton.setClickable(isRecording);
		isRecording = !isRecording;
	}

	private void startVideoRecord() {
		recordBtn.setBackgroundResource(R.drawable.rec_btn_on);
		enableButtons(false);
		infoLayout.setVisibility(View.VISIBLE);
		startRecordTimer();
		recordBtn.postDelayed(new Runnable() {

			@Override
			public void run() {
				recordBtn.setClickable(true);

			}
		}, 1000);
	}

	private void enableButtons(boolean flag) {
		// Only the info and library buttons are toggled; the record button's clickability is
		// handled separately.
		findViewById(R.id.video_recorder_info_btn).setEnabled(flag);
		findViewById(R.id.video_recorder_library_btn).setEnabled(flag);
	}

	public void startPictureCapturing() {
		recorder.startPictureCapturing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_recorder_library_btn:
			getActivityMediator().showLibraryActivity();
			break;
		case R.id.video_recorder_info_btn:
			getActivityMediator().showVideoInfoActivity();
			break;
		case R.id.video_recorder_record_btn:
			handleRecordButtonPress();
			break;
		}
	}

	long recordStartTime;

	private void saveVideoInfoInDb() throws IOException {
		// Runs on the AsyncTask worker thread. The saving thread is interrupted and joined so it
		// has stopped before the frames folder, thumbnail and frame count are read. An interrupt
		// of this wait is only printed.
		if (mSavingThread != null) {
			mSavingThread.interrupt();
			try {
				if (mSavingThread.isAlive()) {
					Log.e("VideoRecorderActivity", "Waiting for thread");
					mSavingThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.e("VideoRecorderActivity", "saving");
		File framesDir = recorder.getPictureSaver().getFramesFolder();
		// The stored FILE_PATH is the frames folder, not a single video file.
		String videoPath = framesDir.getAbsolutePath();

		// The thumbnail file is named after the frames folder.
		File thumbnail = FileManager.createThumbnail(recorder.getPictureSaver()
				.getThumbnail(), framesDir.getName());
		ContentValues values = new ContentValues();
		values.put(VideoInfoTable.Cols.FILE_PATH, videoPath);
		values.put(VideoInfoTable.Cols.CREATING_DATE, System.currentTimeMillis());
		values.put(VideoInfoTable.Cols.PREVIEW_PATH, thumbnail.getAbsolutePath());
		values.put(VideoInfoTable.Cols.ANALYZED, VideoInfoTable.ORIGINAL_TYPE);
		long recordLength = RecordTimeManger.getRecordLenght();
		values.put(VideoInfoTable.Cols.RECORD_LENGTH, recordLength);
		// Example: 90 frames over 30 s stores an fps of 3. A quotient of 0 is stored as 1, and a
		// stop before the first counted second divides by 1.
		float fps = recorder.getPictureSaver().getFramesAmount() / Math.max(recordLength, 1);
		if (fps == 0)
			fps = 1f;
		values.put(VideoInfoTable.Cols.VIDEO_FPS, fps);

		Uri uri = getContentResolver().insert(
				DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME),
				values);

		// The new row's id is the last path segment of the URI returned by insert, parsed as an
		// int and handed to the saving screen.
		String id = uri.getLastPathSegment();
		savedVideoId = Integer.parseInt(id);
		getActivityMediator().showVideoSavingScreen(savedVideoId);
	}

	@Override
	protected boolean isRecordMenuAvailable() {
		return false;
	}

	/**
	 * Raw AsyncTask that wraps saveVideoInfoInDb. The dialog is shown on the UI thread before the
	 * work and dismissed afterwards whether or not the save threw IOException, since
	 * doInBackground catches it.
	 */
	private class ProgressAsyncTask extends AsyncTask {
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(VideoRecorderActivity.this);
			mDialog.setMessage(getString(R.string.please_wait_dlg));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				saveVideoInfoInDb();
			} catch (IOException e) {
				e.printStackTrace();
				// The error Toast is posted to the UI thread instead of being shown from the
				// worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(VideoRecorderActivity.this, R.string.error_video_is_na, Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

	}

}
