/*
 * Loads the clip named by the video_id argument, gives it to the surface view, and wires the
 * figure chooser, record and library buttons. The bottom bar is built anew on every resume, once
 * the view is laid out, and is dismissed on pause together with the figure popup. Recording runs
 * the surface's frame capture and an AudioManager side by side while a Chronometer counts.
 * Stopping hands the frames folder, voice file and saving thread to an ExportAsyncTask. Its
 * completion callback inserts a row for the new video and moves on to the saving screen. The
 * recording and exporting flags keep Back inert until that callback clears exporting.
 */
package com.caldalio.scoutcam.activity.fragment;

import android.content.ContentValues;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.activity.BaseActivity;
import com.caldalio.scoutcam.db.DBTools;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.utils.AppUtils;
import com.caldalio.scoutcam.videotool.AudioManager;
import com.caldalio.scoutcam.videotool.ExportAsyncTask;
import com.caldalio.scoutcam.videotool.SurfaceDrawer;
import com.caldalio.scoutcam.videotool.VideoSurfaceView;
import com.caldalio.scoutcam.videotool.figure.FigureDrawer;

import java.io.File;

/**
 * Plays a clip's frames on VideoSurfaceView with AnalyzerBottomBar below it, lets the user draw
 * figures over them, and records the drawn frames with a voice track into a new analysed video.
 */
public class AnalyzerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read with getArguments() in onCreateView, so the fragment must be created with an arguments
	 * bundle; a missing key reads as id 0.
	 */
	public static final String EXTRA_VIDEO_ID = "video_id";
	/**
	 * Appended to the frames folder path, so frames in /x/clip are exported to /x/clip.mp4.
	 */
	private static final String EDITED_VIDEO_FORMAT = ".mp4";

	/**
	 * The popup's items, the figure type each chooses and the chooser image it shows.
	 */
	private static final int[] FIGURE_ITEMS = { R.id.raw_figure, R.id.line, R.id.circle, R.id.square };
	/**
	 * Parallel to FIGURE_ITEMS: index i picks FIGURE_TYPES[i] and FIGURE_IMAGES[i], so all three
	 * arrays must keep the same length and order.
	 */
	private static final int[] FIGURE_TYPES = { FigureDrawer.FIGURE_CURVE, FigureDrawer.FIGURE_LINE,
			FigureDrawer.FIGURE_CIRCLE, FigureDrawer.FIGURE_SQUARE };
	private static final int[] FIGURE_IMAGES = { R.drawable.drop_squiggle_btn, R.drawable.drop_line_btn,
			R.drawable.drop_circle_btn, R.drawable.drop_square_btn };

	private Video video;
	private VideoSurfaceView surface;
	private AnalyzerBottomBar bottomBar;
	private ImageView figureChooserButton;
	private ImageView recordButton;
	private Chronometer timer;
	private PopupWindow figurePopup;
	private AudioManager audioManager;
	/**
	 * Only read in onCreateView, so the host must set it before the view is created; a listener
	 * set later is never attached.
	 */
	private View.OnClickListener libraryButtonListener;
	/**
	 * Like libraryButtonListener, only read when the view is created, so setSimpleFragmentStyle
	 * must be called first.
	 */
	private boolean simpleFragmentStyle;
	/**
	 * True from a successful startRecording until stopRecording; it picks the action of the record
	 * button.
	 */
	private boolean recording;
	/**
	 * True from stopRecording until the export callback runs, even when that callback then finds
	 * no file.
	 */
	private boolean exporting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.analizer_fragment, container, false);

		int videoId = getArguments().getInt(EXTRA_VIDEO_ID);
		video = DBTools.getVideoById(videoId, getActivity().getContentResolver());

		surface = (VideoSurfaceView) view.findViewById(R.id.surface);
		surface.setContentVideo(video);

		// A null listener leaves the library button with no click action.
		view.findViewById(R.id.analyzer_library_button).setOnClickListener(libraryButtonListener);
		figureChooserButton = (ImageView) view.findViewById(R.id.analyzer_drawing_figure);
		figureChooserButton.setOnClickListener(this);
		recordButton = (ImageView) view.findViewById(R.id.analyzer_record_button);
		recordButton.setOnClickListener(this);
		if (simpleFragmentStyle) {
			recordButton.setVisibility(View.GONE);
		}
		timer = (Chronometer) view.findViewById(R.id.timer);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bar takes its width and position from this fragment's view, so it is built once
		// the view is laid out.
		getView().post(new Runnable() {
			@Override
			public void run() {
				// The posted runnable can run after onPause; without this check a bar would be
				// shown on a paused fragment.
				if (isResumed()) {
					// A new bar is made on each resume, because the previous one was dismissed in
					// onPause.
					bottomBar = new AnalyzerBottomBar(AnalyzerFragment.this, surface.getImageProvider(), surface, video);
					bottomBar.prepare();
					bottomBar.show();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bottomBar != null) {
			bottomBar.dismiss();
		}
		dismissFigurePopup();
	}

	public void setLibraryButtonListener(View.OnClickListener listener) {
		libraryButtonListener = listener;
	}

	/**
	 * The landscape look, beside the library pane: no record button.
	 */
	public void setSimpleFragmentStyle() {
		simpleFragmentStyle = true;
	}

	/**
	 * True while playing, recording or exporting, so Back does not leave the screen then.
	 */
	public boolean handleBackPressed() {
		return recording || exporting || (bottomBar != null && bottomBar.isPlaying());
	}

	@Override
	public void onClick(View view) {
		// Only the two buttons and the popup items use this listener, so any other id is a popup
		// item.
		int id = view.getId();
		if (id == R.id.analyzer_record_button) {
			if (recording) {
				stopRecording();
			} else {
				startRecording();
			}
		} else if (id == R.id.analyzer_drawing_figure) {
			// A second tap on the chooser closes the open popup instead of stacking a new one.
			if (figurePopup != null) {
				dismissFigurePopup();
			} else {
				showFigurePopup();
			}
		} else {
			chooseFigure(id);
		}
	}

	private void showFigurePopup() {
		View popupView = View.inflate(getActivity(), R.layout.analyze_figure_popup, null);
		for (int item : FIGURE_ITEMS) {
			popupView.findViewById(item).setOnClickListener(this);
		}
		// As wide as the chooser button and hung from its lower-left corner, in the screen
		// coordinates that getGlobalVisibleRect returns.
		figurePopup = new PopupWindow(popupView, figureChooserButton.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		Rect location = new Rect();
		figureChooserButton.getGlobalVisibleRect(location);
		figurePopup.showAtLocation(getView(), Gravity.NO_GRAVITY, location.left, location.bottom);
	}

	private void dismissFigurePopup() {
		if (figurePopup != null) {
			figurePopup.dismiss();
			// Null marks the popup as closed, which is what onClick tests to decide between
			// opening and closing.
			figurePopup = null;
		}
	}

	private void chooseFigure(int itemId) {
		dismissFigurePopup();
		// An id with no match leaves the figure type and the chooser image unchanged.
		for (int i = 0; i < FIGURE_ITEMS.length; i++) {
			if (FIGURE_ITEMS[i] == itemId) {
				surface.setFigureType(FIGURE_TYPES[i]);
				figureChooserButton.setImageResource(FIGURE_IMAGES[i]);
			}
		}
	}

	private void startRecording() {
		audioManager = new AudioManager();
		// On failure nothing is started and recording stays false, so the next tap tries again.
		if (!audioManager.prepare()) {
			AppUtils.showAlert(getActivity(),
					"Sorry, audio recording device can't be obtained. Please, try to restart the application");
			return;
		}
		surface.startRecording();
		audioManager.start();
		recording = true;
		recordButton.setImageResource(R.drawable.btn_stop);
		// The base is set to now, so the elapsed time counts from the start of this recording.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.setVisibility(View.VISIBLE);
		timer.start();
	}

	/**
	 * Stops the frames and the voice, then merges them into a video next to the frames folder. A
	 * voice track that was not written is left out.
	 */
	private void stopRecording() {
		// exporting is set before the export starts, so Back stays blocked after recording ends.
		recording = false;
		exporting = true;
		timer.stop();
		timer.setVisibility(View.GONE);
		recordButton.setImageResource(R.drawable.btn_record);
		// Whole seconds, truncated: 2,999 ms elapsed gives 2. The base is unchanged by stop, so it
		// still marks the start.
		final long recordLength = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;

		// The voice file may not exist, which is why the call below tests exists() before passing
		// its path.
		File voice = audioManager.stop();
		// The thread returned for frame saving goes to the export task together with the frames
		// folder.
		Thread savingThread = surface.stopRecording();
		final File framesDir = surface.getImageProvider().getOutputDir();
		final File videoFile = new File(framesDir.getAbsolutePath() + EDITED_VIDEO_FORMAT);

		// The same FRAME_RATE is stored as VIDEO_FPS in the new row, so the encoding and the
		// record agree.
		ExportAsyncTask task = new ExportAsyncTask(SurfaceDrawer.FRAME_RATE, framesDir.getAbsolutePath(),
				videoFile.getAbsolutePath(), voice.exists() ? voice.getAbsolutePath() : null, savingThread,
				new Runnable() {
					@Override
					public void run() {
						addEditedVideoToDb(framesDir, videoFile, recordLength);
					}
				});
		// The activity is set before showProgressDialog and execute, which need it for the dialog.
		task.setActivity(getActivity());
		task.showProgressDialog(getString(R.string.app_name), getString(R.string.video_export_msg));
		task.execute();
	}

	/**
	 * Inserts the analysed video, opens the saving screen for it and closes the analyser.
	 */
	private void addEditedVideoToDb(File framesDir, File videoFile, long recordLength) {
		// Cleared first, even when no file came out, so Back works again.
		exporting = false;
		if (!videoFile.exists()) {
			Toast.makeText(getActivity(), R.string.error_video_is_na, Toast.LENGTH_LONG).show();
			return;
		}
		// With no thumbnail from the surface, the source video's preview path is reused.
		File thumbnail = surface.getThumbnail();
		ContentValues values = new ContentValues();
		values.put(VideoInfoTable.Cols.TITLE, video.getTitle());
		// FILE_PATH holds the frames folder, and EDITED_FILE_PATH holds the merged mp4.
		values.put(VideoInfoTable.Cols.FILE_PATH, framesDir.getAbsolutePath());
		values.put(VideoInfoTable.Cols.EDITED_FILE_PATH, videoFile.getAbsolutePath());
		values.put(VideoInfoTable.Cols.PREVIEW_PATH,
				thumbnail != null ? thumbnail.getAbsolutePath() : video.getThumbnailPath());
		values.put(VideoInfoTable.Cols.ANALYZED, VideoInfoTable.ANALYZED_TYPE);
		values.put(VideoInfoTable.Cols.VIDEO_FPS, SurfaceDrawer.FRAME_RATE);
		values.put(VideoInfoTable.Cols.RECORD_LENGTH, recordLength);
		values.put(VideoInfoTable.Cols.CREATING_DATE, System.currentTimeMillis());
		// The provider appends the new row id to the table URI, so the last path segment is that
		// id.
		Uri uri = getActivity().getContentResolver().insert(
				DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME), values);

		((BaseActivity) getActivity()).getActivityMediator().showVideoSavingScreen(
				Integer.parseInt(uri.getLastPathSegment()));
		// Finishing after the saving screen is started leaves the saving screen on top in place of
		// the analyser.
		getActivity().finish();
	}
}
