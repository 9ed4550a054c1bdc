/*
 * Plays a stored video frame by frame under a drawing layer, lets the user scrub with a dial wheel
 * or set speed and direction with a gauge seek bar, and records audio plus drawn figures that are
 * exported as a new video row. onStart waits 500 ms, reads the video's row, opens or reuses the
 * application's PictureHandler, and polls its loading progress every 200 ms until the first frame
 * can be shown. During playback, GaugeTimeManager posts frame numbers to gaugeProgressHandler, and
 * handleVideoScrolling updates the bar, time label and figure layer and stops playback at either
 * end. When AudioRecordManager reports a finished recording, the export starts and its phase
 * messages arrive on videoExportingHandler; on success the edited video is inserted and the
 * activity finishes. The flags isPlaying, isDialMode, isRecording and isExporting are shared by
 * these handlers and by the click, touch, wheel and seek-bar callbacks.
 */
package com.caldalio.scoutcam.activity.fragment;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.activity.BaseActivity;
import com.caldalio.scoutcam.adapter.EditTimeManager;
import com.caldalio.scoutcam.adapter.GaugeTimeManager;
import com.caldalio.scoutcam.adapter.ScrollWheelAdapter;
import com.caldalio.scoutcam.adapter.VideoExportPregressHandler;
import com.caldalio.scoutcam.adapter.VideoLoadingTimeManager;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.mediator.ScoutCamApplication;
import com.caldalio.scoutcam.model.CircleDrawing;
import com.caldalio.scoutcam.model.CurveDrawing;
import com.caldalio.scoutcam.model.LineDrawing;
import com.caldalio.scoutcam.model.RectangleDrawing;
import com.caldalio.scoutcam.utils.AppUtils;
import com.caldalio.scoutcam.utils.AudioRecordManager;
import com.caldalio.scoutcam.videoedit.FFmpegWrapper;
import com.caldalio.scoutcam.videoedit.PictureHandler;
import com.caldalio.scoutcam.videoedit.PictureSaverPool;
import com.caldalio.scoutcam.view.CustomButton;
import com.caldalio.scoutcam.view.MySeekBar;
import com.caldalio.scoutcam.view.PrimitiveDrawingSurface;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * The fragment is the listener for its own buttons, the gauge seek bar, touches and changes on the
 * dial wheel, and padding changes from the frame surface, so most callbacks branch on a view id or
 * on the isDialMode and isPlaying flags.
 */
@Deprecated
public class VideoAnalyzerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener, OnWheelChangedListener, PrimitiveDrawingSurface.OnChangePaddingListener {

    /**
     * The seek bar thumb offset on old APIs.
     */
    public static final int DEFAULT_THUMB_OFFSET = 0;

    /**
     * This key is read with getInt in initScrollingLibraryAndAdapter, which dereferences
     * getArguments without a null check, so the arguments bundle must be set before onStart.
     */
    public static final String EXTRA_VIDEO_ID = "edited_video_id";
    /**
     * This is an optional argument for the exported video's title; when it is absent,
     * addEditedVideoToBD falls back to PictureSaverPool's last video name.
     */
    public static final String EXTRA_EDITED_VIDEO_NAME = "edited_video_name";
    public static final String CURRENT_VIDEO_FRAME_FLAG = "current_frame";
    public static final String CURRENT_VIDEO_PLAYING_FLAG = "video_palying";

    public static final String TAG = "VideoAnalyzerFragment";

    /**
     * The adapter is rebuilt on each load from the video's length, frame rate and frame count. Its
     * frame rate turns frame numbers into seconds in handleVideoScrolling, and its item count
     * bounds the accepted values in onChanged.
     */
    private ScrollWheelAdapter dialWheelAdapter;
    /**
     * The manager drives playback on drawingArea and reports each frame number through
     * gaugeProgressHandler. Its current frame number is what the dial is realigned to whenever
     * playback is paused.
     */
    private GaugeTimeManager gaugeVideoManager;
    /**
     * The task and videoLoadingTimer are cancelled and set to null on the first tick at 100
     * percent, which keeps the later ticks out of the cleanup block.
     */
    private TimerTask videoLoadingTask;
    /**
     * This is the frame source for the opened video. It is stored on the application object, so
     * reopening the same video in single-pane mode reuses it.
     */
    private PictureHandler library;
    private PictureSaverPool saverPool;
    /**
     * Both bars are shown as popups over the fragment in onResume and dismissed in onPause;
     * mTopWindow is created only in simple style.
     */
    private PopupWindow mBottomWindow;
    private PopupWindow mTopWindow;
    private BaseActivity rootActivity;
    /**
     * Its responses go to videoExportingHandler, which is set in onCreateView, and it is passed to
     * the library when edited frames are exported.
     */
    private FFmpegWrapper ffmpeg;
    private Timer videoLoadingTimer;
    private Handler videoLoadingHandler;

    private Handler videoExportingHandler;
    /**
     * A new progress handler is created on each AUDIO_RECORD_FINISHED. videoExportingHandler
     * dereferences it for phase messages.
     */
    private VideoExportPregressHandler exportHandler;

    private RelativeLayout videoLoadingLayout;

    private RelativeLayout figureButtonsLayout;

    /**
     * These are two stacked surfaces. drawingArea shows video frames, and figureArea holds the
     * user's figures, whose size and edited data feed the export.
     */
    private PrimitiveDrawingSurface drawingArea;
    private PrimitiveDrawingSurface figureArea;
    /**
     * The listener is created in the constructor, so it exists before any view is bound to it.
     */
    private FigureChooser figureChooserListener;
    private ImageButton figureChooserButton;

    private TextView videoLoaderText;
    private RelativeLayout editTimeLayout;
    private TextView editTimer;
    private EditTimeManager editTimerMng;
    /**
     * Its max is the frame count, and its progress follows every frame number passed to
     * handleVideoScrolling.
     */
    private MySeekBar progressBar;
    private TextView timer;

    /**
     * modeSwitcher, playPauseButton and timer are first bound from the main layout and then
     * rebound in initControls to the bottom bar. The bar's views are the ones that get listeners
     * and updates.
     */
    private ImageView modeSwitcher;
    private ImageView playPauseButton;
    private ImageView libraryButton;
    private ImageView recordButton;
    private boolean isRecording;
    /**
     * isPlaying tracks whether the button shows pause. It flips only in handlePlayButtonPress,
     * onTouch and the end-of-video branches of handleVideoScrolling.
     */
    private boolean isPlaying;
    private View bottomBar;

    /**
     * The bar is shared by loading and export. initVideoLibrary and showVideoExportProgress both
     * set its max to 100, and VideoExportPregressHandler is given this bar.
     */
    private ProgressBar videoLoadingProgress;
    private CustomButton clearButton;
    /**
     * Only one of the wheel and the gauge is shown at a time, depending on isDialMode. The wheel
     * scrubs frame by frame, while the gauge position sets speed and direction.
     */
    private WheelView dialScroller;
    private SeekBar gaugeRegulator;
    private AudioRecordManager audioManager;
    /**
     * True means wheel mode. It is set at construction and again on every onStart.
     */
    private boolean isDialMode;
    /**
     * This is set in onChanged in dial mode when the wheel reaches item 0, which maps to the last
     * frame. The next play press then restarts from frame 0 and clears the flag.
     */
    private boolean isScrollAtTheEnd;

    /**
     * The flag is true when the row is marked ANALYZED_TYPE. It selects the edited file in
     * multipane mode, sets the gauge manager's rotation flag, and is passed negated as the last
     * argument of showPicture.
     */
    private boolean analyzedPlaying;
    /**
     * The flag is set when an export starts and cleared on EDITED_VIDEO_EXPORT_OK; while it is
     * set, handleBackPressed returns true.
     */
    private boolean isExporting;

    private Handler audioRecordHandler;
    private Handler gaugeProgressHandler;
    /**
     * The host supplies this through setLibraryButtonListener. It reaches the layout's library
     * button only if set before onCreateView, and the simple-style top bar button only if set
     * before onResume's delayed run.
     */
    private View.OnClickListener libraryButtonListener;

    public static final int SEC_IN_MIN = 60;
    public static final int MILLIS_IN_SEC = 1000;
    /**
     * This is the edit timer's format, with two-digit minutes and seconds; the playback label in
     * handleVideoScrolling uses its own m:ss format.
     */
    public static final String TIME_FORMAT = "%02d:%02d";
    /**
     * When setSimpleFragmentStyle sets this flag, onResume adds a transparent top bar popup
     * without a record button and hides the layout's own top bar.
     */
    private boolean simpleFragmentStyle;

    /**
     * The constructor creates all four handlers, so they exist before onCreateView passes them to
     * the audio manager, ffmpeg wrapper and gauge manager. Each uses the no-argument Handler
     * constructor and so binds to the looper of the thread that constructs the fragment.
     */
    public VideoAnalyzerFragment() {
        isDialMode = true;
        figureChooserListener = new FigureChooser();

        // Handles export phases and ffmpeg responses. EDIT_TIME_TICK carries edit-timer ticks from
        // EditTimeManager, which is given this same handler.
        videoExportingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                //Message indicate what the phase of the final video file assembling start.
                case FFmpegWrapper.VIDEO_MERGING_FINISHED:
                    exportHandler.setProgressPhase(VideoExportPregressHandler.AUDIO_MERGING_PHASE);
                    break;
                // On success, drawing history is cleared and the new row is inserted, with msg.obj
                // as the output path. The overlay is then removed and the saving screen opened.
                // addEditedVideoToBD must run before showVideoSavingScreen because it replaces
                // openedVideoId with the inserted row's id.
                case FFmpegWrapper.EDITED_VIDEO_EXPORT_OK:
                    isExporting = false;
                    drawingArea.clearDrawingHistory();
                    setScreenButtonsEnable(true);
                    exportHandler.finishProgress();
                    addEditedVideoToBD((String) msg.obj);
                    removeVideoExportProgress();
                    setScreenButtonsEnable(true);
                    rootActivity.getActivityMediator().showVideoSavingScreen(openedVideoId);
                    rootActivity.finish();
                    break;
                case PictureHandler.EXPORT_EDITED_FRAMES_OK:
                    exportHandler.setProgressPhase(VideoExportPregressHandler.FRAMES_MERGING_PHASE);
                    break;
                case PictureHandler.EXPORT_EDITED_FRAMES_ERROR:
                    // msg.obj carries the number of the frame that failed. This case only logs it,
                    // and the export continues to its next messages.
                    Log.e("VideoAnalyzerActivity", "Error during saving edited frame number " + msg.obj);
                    break;
                case EditTimeManager.EDIT_TIME_TICK:
                    // millis is cast to int before the division. For example, 125000 ms gives 125
                    // s, which shows as 02:05.
                    long millis = (Long) msg.obj;
                    int seconds = (int) (millis) / MILLIS_IN_SEC;
                    String time = String.format(TIME_FORMAT, seconds / SEC_IN_MIN, seconds % SEC_IN_MIN);
                    editTimer.setText(time);
                    break;
                default:
                    break;
                }
            }
        };

        // This runs on each TICK_TIME from VideoLoadingTimeManager. Below 100 percent it moves the
        // bar. At 100 the first such tick stops the timer and task, hides the overlay, and starts
        // playback if the gauge manager reports the video as finished. showFirstStubFrame runs on
        // every tick at 100, not just the first.
        videoLoadingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == VideoLoadingTimeManager.TICK_TIME) {
                    int currProgress = library.getVideoLoadingProgress();
                    if (currProgress < 100) {
                        videoLoadingProgress.setProgress(currProgress);
                    } else {
                        if (videoLoadingTimer != null) {
                            videoLoadingTimer.cancel();
                            videoLoadingTask.cancel();
                            videoLoadingTimer = null;
                            videoLoadingTask = null;
                            videoLoadingLayout.setVisibility(View.GONE);
                            if (gaugeVideoManager.isVideoFinished()) {
                                gaugeVideoManager.startVideoPlaying();
                            }
                        }
                        showFirstStubFrame();
                    }
                }
            }
        };

        // AUDIO_RECORD_FINISHED starts the export. Buttons are disabled and the progress overlay is
        // shown before frames are saved at the figure surface's size, with its drawn figures.
        audioRecordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // AUDIO_RECORD_STARTED needs no action, and a null message matches neither branch.
                if (msg != null && msg.what == AudioRecordManager.AUDIO_RECORD_STARTED) {
                    // nothing to do on this message
                } else if (msg != null && msg.what == AudioRecordManager.AUDIO_RECORD_FINISHED) {
                    isExporting = true;
                    setScreenButtonsEnable(false);
                    exportHandler = new VideoExportPregressHandler(videoLoadingProgress);
                    exportHandler.startProgress();
                    // Both surfaces switch to their export backgrounds, and figureArea stops
                    // taking new figures before frames are saved.
                    drawingArea.setVideoExportBackground(PrimitiveDrawingSurface.FRAMES_DRAWING_TYPE);
                    figureArea.setVideoExportBackground(PrimitiveDrawingSurface.FIGURES_DRAWING_TYPE);
                    figureArea.setPrimitiveDrawingEnabled(false);
                    showVideoExportProgress();
                    // Height is passed before width. The edited figure data and the ffmpeg wrapper
                    // go along, and the results come back on videoExportingHandler.
                    library.saveEditedVideoFrames(figureArea.getViewsHeight(), figureArea.getViewsWidth(),
                            videoExportingHandler, figureArea.getEditedData(), ffmpeg);
                }
            }
        };

        // GaugeTimeManager sends frame numbers as msg.what, and each one becomes a scroll update.
        gaugeProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    handleVideoScrolling(msg.what);
                }
            }
        };
    }

    /**
     * The helpers that need the activity are built first. The landscape layout is inflated in
     * multipane mode, and the bottom bar is inflated with no parent because onResume shows it as a
     * popup. initViewsContent must run before initControls, which rebinds some fields to the bar,
     * and addListeners then attaches listeners to those rebound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootActivity = (BaseActivity) getActivity();
        audioManager = new AudioRecordManager(this.rootActivity, audioRecordHandler);
        saverPool = new PictureSaverPool(rootActivity);
        ffmpeg = new FFmpegWrapper(rootActivity);
        ffmpeg.setResponseHandler(videoExportingHandler);
        View view = inflater.inflate(rootActivity.isMultipaneMode() ? R.layout.video_analyzer_land_fragment
                :R.layout.video_analyzer_fragment, container, false);
        bottomBar = getActivity().getLayoutInflater().inflate(R.layout.analyzer_bottom_bar, null);
        initViewsContent(view);
        initControls(bottomBar);
        addListeners();
        return view;
    }

    /**
     * Popup creation is posted 200 ms later, and the bottom bar popup takes the fragment view's
     * width at that moment. It is anchored at the bottom, at the view's left edge on screen. In
     * simple style, a top bar popup is also placed at that left edge, and its library and figure
     * buttons replace the fields bound from the layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View parentView = getView();
                mBottomWindow = new PopupWindow(bottomBar, parentView.getWidth(), LayoutParams.WRAP_CONTENT);
                Rect location = new Rect();
                parentView.getGlobalVisibleRect(location);
                mBottomWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.LEFT, location.left, 0);
                if (simpleFragmentStyle) {
                    View topBar = getActivity().getLayoutInflater().inflate(R.layout.analyzer_top_bar, null);
                    // This is a fully transparent ARGB color, so only the bar's buttons show over
                    // the video.
                    topBar.setBackgroundColor(0x00000000);
                    topBar.findViewById(R.id.analyzer_record_button).setVisibility(View.GONE);
                    libraryButton = (ImageView) topBar.findViewById(R.id.analyzer_library_button);
                    libraryButton.setOnClickListener(libraryButtonListener);
                    figureChooserButton = (ImageButton) topBar.findViewById(R.id.analyzer_drawing_figure);
                    figureChooserButton.setOnClickListener(figureChooserListener);
                    parentView = getView();
                    mTopWindow = new PopupWindow(topBar, parentView.getWidth(), LayoutParams.WRAP_CONTENT);
                    parentView.getGlobalVisibleRect(location);
                    mTopWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, location.left, 0);
                    // The layout's own top bar is made invisible rather than gone, so it keeps its
                    // space in the layout under the popup.
                    parentView.findViewById(R.id.analyzer_top_bar).setVisibility(View.INVISIBLE);
                }
            }
        }, 200);
    }

    /**
     * Each start forces dial mode and begins a fresh load of the video through initVideoLibrary.
     */
    @Override
    public void onStart() {
        super.onStart();
        isDialMode = true;
        initVideoLibrary();
    }

    /**
     * onPause stops any audio recording and pauses playback through the normal play-button path,
     * which realigns the dial. It then clears the drawing history, stores the current frame number
     * through AppUtils, and dismisses whichever popups exist.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioManager != null) {
            audioManager.stopRecord();
        }
        if (isPlaying) {
            handlePlayButtonPress();
        }
        drawingArea.clearDrawingHistory();
        AppUtils.saveCurrentVideoStep(getActivity(), gaugeVideoManager.getCurrentFrameNumber());
        if (mBottomWindow != null) {
            mBottomWindow.dismiss();
        }
        if (mTopWindow != null) {
            mTopWindow.dismiss();
        }
    }
    /**
     * The playing state is saved through AppUtils, not into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppUtils.saveVideoPlayingState(getActivity(), isPlaying);
        super.onSaveInstanceState(outState);
    }

    public void setSimpleFragmentStyle() {
        this.simpleFragmentStyle = true;
    }

    /**
     * Returns true while playback or an export is in progress, false otherwise.
     */
    public boolean handleBackPressed() {
        return isPlaying || isExporting;
    }

    /**
     * Binds views from the main layout and sets the surface types. Figure drawing is enabled on
     * figureArea, and the layout's figure button gets the chooser listener. libraryButton and
     * recordButton stay bound to this layout.
     */
    private void initViewsContent(View view) {

        modeSwitcher = (ImageView) view.findViewById(R.id.analyzer_switcher);
        playPauseButton = (ImageView) view.findViewById(R.id.analyzer_play_pause_btn);
        timer = (TextView) view.findViewById(R.id.analyzer_time_value);
        videoLoaderText = (TextView) view.findViewById(R.id.analyzer_video_loading_label);
        videoLoadingLayout = (RelativeLayout) view.findViewById(R.id.analyzer_video_loading);
        videoLoadingProgress = (ProgressBar) view.findViewById(R.id.analyzer_video_loading_progress);
        drawingArea = (PrimitiveDrawingSurface) view.findViewById(R.id.analyzer_video_frame);
        figureArea = (PrimitiveDrawingSurface) view.findViewById(R.id.analyzer_figure_frame);
        drawingArea.setSurfaceType(PrimitiveDrawingSurface.FRAMES_DRAWING_TYPE);
        figureArea.setSurfaceType(PrimitiveDrawingSurface.FIGURES_DRAWING_TYPE);
        figureArea.setPrimitiveDrawingEnabled(true);
        view.findViewById(R.id.analyzer_drawing_figure).setOnClickListener(figureChooserListener);

        editTimeLayout = (RelativeLayout) view.findViewById(R.id.analyzer_video_edit_timer);
        editTimer = (TextView) view.findViewById(R.id.analyzer_edit_time);
        figureChooserButton = (ImageButton) view.findViewById(R.id.analyzer_drawing_figure);
        libraryButton = (ImageView) view.findViewById(R.id.analyzer_library_button);
        recordButton = (ImageView) view.findViewById(R.id.analyzer_record_button);
    }

    /**
     * This rebinds the switcher, play button and time label to the bottom bar, and binds the seek
     * bar, wheel, gauge and clear button that exist only there.
     */
    private void initControls(View view) {

        modeSwitcher = (ImageView) view.findViewById(R.id.analyzer_switcher);
        playPauseButton = (ImageView) view.findViewById(R.id.analyzer_play_pause_btn);
        timer = (TextView) view.findViewById(R.id.analyzer_time_value);
        progressBar = (MySeekBar) view.findViewById(R.id.analyzer_progress_bar);
        hackSeekBar(progressBar);

        dialScroller = (WheelView) view.findViewById(R.id.analyzer_dial_scrooling_wheel);
        gaugeRegulator = (SeekBar) view.findViewById(R.id.analyzer_gauge_scroling_wheel);
        dialScroller.setHorizintalWhellOrientation(true);

        clearButton = (CustomButton) view.findViewById(R.id.analyzer_clear_screen);

    }

    /**
     * Below Honeycomb only, the thumb offset is set to DEFAULT_THUMB_OFFSET; newer versions keep
     * the widget's own offset.
     */
    private void hackSeekBar(MySeekBar progressBar) {

        if (!AppUtils.isHoneycombHigher()) {
            progressBar.setThumbOffset(DEFAULT_THUMB_OFFSET);
        }

    }

    /**
     * libraryButton gets the host's listener only if one was set before this call. The fragment
     * handles clicks on the switcher, play, record and clear buttons, touches on the wheel, and
     * padding changes from drawingArea. The wheel's change listener is added later, in
     * initScrollingLibraryAndAdapter.
     */
    private void addListeners() {
        if (libraryButtonListener != null) {
            libraryButton.setOnClickListener(libraryButtonListener);
        }

        dialScroller.setOnTouchListener(this);
        modeSwitcher.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        drawingArea.setOnChangePaddingListener(this);

    }

    /**
     * Toggles clickability on six buttons and the enabled state of the wheel; the gauge seek bar
     * is left unchanged.
     */
    private void setScreenButtonsEnable(boolean isEnable) {

        libraryButton.setClickable(isEnable);
        figureChooserButton.setClickable(isEnable);
        clearButton.setClickable(isEnable);
        playPauseButton.setClickable(isEnable);
        recordButton.setClickable(isEnable);
        modeSwitcher.setClickable(isEnable);
        dialScroller.setEnabled(isEnable);
    }

    /**
     * This holds the id of the row being shown, taken from the arguments. After a successful
     * export it holds the newly inserted row's id, which is passed to the saving screen.
     */
    private int openedVideoId;

    /**
     * The last opened id is read before the new one is written, so a reopen of the same video can
     * be told apart from a different video. The row supplies the length, analyzed flag and file
     * path. The gauge manager and wheel adapter are then built, and the controls are sized from
     * the frame count.
     */
    private void initScrollingLibraryAndAdapter() {

        int lastVideoId = AppUtils.getLastVideoId(getActivity());
        Bundle args = getArguments();
        openedVideoId = args.getInt(EXTRA_VIDEO_ID);
        AppUtils.writeLastVideoId(getActivity(), openedVideoId);

        library = ((ScoutCamApplication) getActivity().getApplication()).getInitedLibrary();
        long duration = 0l;
        String pathToVideo = null;
        Cursor filterCursor = rootActivity.getContentResolver().query(
                DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME), null, VideoInfoTable.Cols.ID + " = ?",
                new String[] { Integer.toString(openedVideoId) }, null);
        if (filterCursor != null) {
            // The first row matching the id supplies the length, the analyzed flag and the path.
            filterCursor.moveToFirst();
            duration = filterCursor.getLong(filterCursor.getColumnIndex(VideoInfoTable.Cols.RECORD_LENGTH));

            analyzedPlaying = filterCursor.getInt(filterCursor.getColumnIndex(VideoInfoTable.Cols.ANALYZED)) == VideoInfoTable.ANALYZED_TYPE;

            // An analyzed row plays its edited file only in multipane mode; every other case uses
            // the original file path.
            if(rootActivity.isMultipaneMode() && analyzedPlaying) {
            	pathToVideo = filterCursor.getString(filterCursor.getColumnIndex(VideoInfoTable.Cols.EDITED_FILE_PATH));
            }
            else {
            	pathToVideo = filterCursor.getString(filterCursor.getColumnIndex(VideoInfoTable.Cols.FILE_PATH));
            }
            filterCursor.close();
        }

        PictureHandler tmpLibrary = ((ScoutCamApplication) getActivity().getApplication()).getInitedLibrary();
        // For example, with last id 7, opened id 7, a stored handler and single-pane mode, the
        // handler read on the first line is kept. Opening id 8 instead, or having -1 as the last
        // id, builds and stores a new handler.
        if (lastVideoId == -1 || lastVideoId != openedVideoId || tmpLibrary == null || rootActivity.isMultipaneMode()) {
            library = new PictureHandler();
            library.setRecordLenght(duration);
            library.openFile(pathToVideo);
            library.setVideoTransformationAngle(-90);
            ((ScoutCamApplication) getActivity().getApplication()).setInitedLibrary(library);
        }

        gaugeVideoManager = new GaugeTimeManager(drawingArea, library, gaugeProgressHandler);
        gaugeVideoManager.setRotationFlag(analyzedPlaying);
        dialWheelAdapter = new ScrollWheelAdapter(rootActivity, library.getVideoLength(), library.getFrameRate(),
                library.getFrameAmount(), ScrollWheelAdapter.DIAL_MODE);

        library.setDisplayingAreaSizes(drawingArea.getViewsHeight(), drawingArea.getViewsWidth());

        // The gauge starts at half its max, and its changes go to onProgressChanged.
        gaugeRegulator.setMax(AnalyzerBottomBar.GUAGUE_RANGE);
        gaugeRegulator.setProgress(gaugeRegulator.getMax() / 2);
        dialScroller.setViewAdapter(dialWheelAdapter);
        gaugeRegulator.setOnSeekBarChangeListener(this);
        // Wheel items map to frames in reverse, as frameAmount minus the item. With 100 frames,
        // item 99 gives shift 1 and item 0 gives shift 100, so starting at the last item puts the
        // wheel at the video's start.
        dialScroller.setCurrentItem(library.getFrameAmount() - 1);
        dialScroller.invalidate();
        progressBar.setMax(library.getFrameAmount());

        // onStart has just set isDialMode to true, so on a normal load the wheel starts reporting
        // to onChanged here.
        if (isDialMode) {
            dialScroller.setOverRangeVisibleViewsAmount(25);

            dialScroller.invalidate();
            dialScroller.addChangingListener(this);
        }
        // A video with no frames or zero length disables scrubbing, play and mode switching, while
        // recording and drawing stay available.
        if (library.getFrameAmount() == 0 || library.getVideoLength() == 0) {
            dialScroller.setEnabled(false);
            playPauseButton.setEnabled(false);
            modeSwitcher.setEnabled(false);
        }
    }

    private void initVideoLibrary() {
        videoLoadingLayout.setVisibility(View.VISIBLE);
        videoLoadingProgress.setMax(100);
        showLoadingProgress();
    }

    /**
     * The load runs 500 ms later on the creating thread. The timer then fires its first tick at
     * once and another every 200 ms.
     */
    private void showLoadingProgress() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initScrollingLibraryAndAdapter();
                // A timer left by an earlier start stops polling before this one replaces it.
                if (videoLoadingTimer != null) {
                    videoLoadingTimer.cancel();
                }
                videoLoadingTimer = new Timer();
                videoLoadingTask = new VideoLoadingTimeManager(videoLoadingHandler);
                videoLoadingTimer.schedule(videoLoadingTask, 0, 200L);
            }
        }, 500);
    }

    /**
     * Rescales the drawn figures to the surface after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        figureArea.scaleFigures();
    }

    /*
     * Methods used to show/remove publishing progress into current activity
     */
    public void showVideoExportProgress() {
        // The loading overlay is reused for export. The label changes, the bar resets to 0 of 100,
        // the figures on screen are cleared, and both surfaces are blacked out.
        videoLoaderText.setText(R.string.video_export_msg);
        videoLoadingProgress.setMax(100);
        videoLoadingProgress.setProgress(0);
        figureArea.setBackgroundResource(R.color.app_black_color);
        figureArea.clearScreen();
        drawingArea.setBackgroundResource(R.color.app_black_color);
        videoLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the shared bar directly; values are read against the max of 100 set by
     * showVideoExportProgress.
     */
    public void postVideoExportProgress(int progress) {
        videoLoadingProgress.setProgress(progress);
    }

    /**
     * Hides the overlay and restores the loading label with an empty bar, so a later load starts
     * from zero.
     */
    public void removeVideoExportProgress() {
        videoLoadingLayout.setVisibility(View.GONE);
        videoLoadingProgress.setProgress(0);
        videoLoaderText.setText(R.string.analyzer_loading_label);
    }

    /**
     * This is called with each frame number from the gauge manager and from wheel changes. It
     * updates the seek bar, the figure layer and the m:ss label, then stops playback if it has
     * reached either end.
     */
    private void handleVideoScrolling(int newVal) {
        progressBar.setProgress(newVal);
        figureArea.setCurrentFrame(newVal);
        // sec ends up holding whole minutes and time the remaining seconds. With 25 per second,
        // frame 1875 gives 75, then sec = 1 and time = 15, shown as "1:15".
        int time = newVal / dialWheelAdapter.getVideoFrameRate();
        int sec = time / SEC_IN_MIN;
        if (sec >= 1) {
            time -= sec * SEC_IN_MIN;
        }
        timer.setText(String.format("%01d:%02d", sec, time));

        // Forward playback that has reached the end pauses, moves the wheel to item 0, and keeps
        // the last frame number.
        if (gaugeVideoManager.isVideoFinished() && isPlaying && gaugeVideoManager.isVideoPlayingForward()) {
            gaugeVideoManager.pauseVideoPlaying(true);
            //update scroll wheel position paused position
            dialScroller.setCurrentItem(0);
            //reset current frame number
            gaugeVideoManager.setCurrentFrameNumber(library.getFrameAmount());
            playPauseButton.setImageResource(R.drawable.play_button);
            isPlaying = false;
        } else if (gaugeVideoManager.getCurrentFrameNumber() <= 0  && isPlaying) {
            gaugeVideoManager.pauseVideoPlaying(true);
            //update scroll wheel position paused position
            dialScroller.setCurrentItem(library.getFrameAmount() - 1);
            gaugeVideoManager.setCurrentFrameNumber(1);//a plugs to avoid inconsistance values
            playPauseButton.setImageResource(R.drawable.play_button);
            isPlaying = false;
        }
    }

    /**
     * Toggles isPlaying and the button image. A pause in dial mode realigns the wheel with the
     * change listener removed, so the move does not come back through onChanged. A start restarts
     * from frame 0 in dial mode when the video had ended or the wheel sits at the end; otherwise
     * it starts playback only if none is running.
     */
    public void handlePlayButtonPress() {

        // play/pause button processing
        if (isPlaying) {

            playPauseButton.setImageResource(R.drawable.play_button);

            if (isDialMode) {
                gaugeVideoManager.pauseVideoPlaying(true);
                dialScroller.removeChangingListener(this);
                // For example, with 100 frames and frame 30 current, the wheel moves to item 70.
                dialScroller.setCurrentItem(library.getFrameAmount()
                        - gaugeVideoManager.getCurrentFrameNumber());
                dialScroller.addChangingListener(this);

            } else {
                gaugeVideoManager.pauseVideoPlaying(true);
            }
        } else {
            playPauseButton.setImageResource(R.drawable.pause_btn);

            if ((gaugeVideoManager.isVideoFinished() && gaugeVideoManager.isVideoPlaying()) || isScrollAtTheEnd) {

                if (isDialMode) {
                    gaugeVideoManager.stopVideoPlaying();
                    gaugeVideoManager.setCurrentFrameNumber(0);
                    gaugeVideoManager.pauseVideoPlaying(false);
                    gaugeVideoManager.startVideoPlaying();
                } else {
                    // In gauge mode a finished video is only paused here; whether it resumes
                    // depends on the gauge check below.
                    gaugeVideoManager.pauseVideoPlaying(true);
                }

                if (isScrollAtTheEnd) {
                    isScrollAtTheEnd = !isScrollAtTheEnd;
                }
            } else if (!gaugeVideoManager.isVideoPlaying()) {
                gaugeVideoManager.pauseVideoPlaying(false);
                gaugeVideoManager.startVideoPlaying();
            }
            if (isDialMode) {
                gaugeVideoManager.pauseVideoPlaying(false);
            } else {
                // In gauge mode, playback resumes only when the gauge is off its middle, matching
                // onProgressChanged, where the middle position pauses playback.
                if (gaugeRegulator.getProgress() != AnalyzerBottomBar.GUAGUE_MIDDLE) {
                    gaugeVideoManager.pauseVideoPlaying(false);
                }
            }
        }
        isPlaying = !isPlaying;
    }

    /*
     * This is a handler to change videoframe side views padding to leave them square shape. It's invoked when new padding
     * is calculated by the video drawing surface.
     */
    @Override
    public void onChangePadding(float newPadding) {

        // figureArea gets left and right margins equal to the surface's padding, truncated to
        // whole pixels. For example, 12.7 gives 12 px on both sides. The new WRAP_CONTENT params
        // replace whatever layout params the view had.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins((int) newPadding, 0, (int) newPadding, 0);
        figureArea.setLayoutParams(params);
    }

    /**
     * Stopping ends figure capture and audio, stops the edit timer, and pauses playback if it is
     * running. Starting turns on figure capture, and begins audio only if the recorder is idle and
     * initializes. In that case the edit timer starts, orientation is set to
     * SCREEN_ORIENTATION_NOSENSOR, and the library button stops taking clicks. If audio cannot
     * start, the capture is undone, an alert is shown, and isRecording stays false.
     */
    private void handleRecordButtonPress() {

        if (isRecording) {
            recordButton.setImageResource(R.drawable.btn_record);
            figureArea.stopScreenActionsCapture();
            figureArea.setFigureRecordingEnabled(false);

            if (audioManager.isRecordingNow()) {
                audioManager.stopRecord();
            }

            stopEditTimeCounter();
            if (isPlaying) {
                handlePlayButtonPress();
            }

            isRecording = !isRecording;

        } else {
            recordButton.setImageResource(R.drawable.btn_stop);
            figureArea.setFigureRecordingEnabled(true);
            figureArea.startScreenActionsCapture();
            if (!audioManager.isRecordingNow() && audioManager.initRecorder()) {
                audioManager.startRecord();
                startEditTimeCounter();
                enableScreenRotation(false);
                libraryButton.setClickable(false);
                isRecording = !isRecording;
            } else {
                recordButton.setImageResource(R.drawable.btn_record);
                figureArea.stopScreenActionsCapture();
                figureArea.setFigureRecordingEnabled(false);
                AppUtils.showAlert(getActivity(),
                        "Sorry, audio recording device can't be obtained. Please, try to restart the application");
            }
        }
        // The button is disabled for 2000 ms after every press, whether or not it succeeded, so a
        // second press cannot arrive within that window.
        recordButton.setEnabled(false);
        recordButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordButton.setEnabled(true);
            }
        }, 2000);
    }

    /**
     * Switching to dial mode aligns the wheel to the current frame with its listener off, pauses
     * playback at normal forward speed, and shows the wheel instead of the gauge. Switching to
     * gauge mode hides the wheel and applies the gauge's current position at once through
     * onProgressChanged, as if the user had moved it.
     */
    private void handleModeSwitching() {
        if (!isDialMode) {
            modeSwitcher.setImageResource(R.drawable.mode_switch_off);
            dialScroller.removeChangingListener(this);
            dialScroller.setCurrentItem(library.getFrameAmount() - gaugeVideoManager.getCurrentFrameNumber());
            gaugeVideoManager.pauseVideoPlaying(true);
            gaugeVideoManager.setNormalPlayingSpeed();
            gaugeVideoManager.setPlayingBack(false);
            gaugeRegulator.setVisibility(View.GONE);
            dialScroller.setVisibility(View.VISIBLE);
            dialScroller.addChangingListener(this);

        } else {
            modeSwitcher.setImageResource(R.drawable.mode_switch_on);
            dialScroller.setVisibility(View.GONE);
            onProgressChanged(gaugeRegulator, gaugeRegulator.getProgress(), true);
            gaugeRegulator.setVisibility(View.VISIBLE);
        }
        isDialMode = !isDialMode;
    }

    /**
     * Shows frame 0 at offset 0, passing the negated analyzed flag as onChanged does.
     */
    private void showFirstStubFrame() {
        drawingArea.showPicture(library.getFrame(0), 0, !analyzedPlaying);
    }

    /**
     * A new manager is created on each start, and its ticks arrive in videoExportingHandler's
     * EDIT_TIME_TICK case.
     */
    private void startEditTimeCounter() {
        editTimerMng = new EditTimeManager(videoExportingHandler);
        editTimerMng.startTimer();
        editTimeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the timer layout; if no manager was ever started, hiding is all that happens.
     */
    private void stopEditTimeCounter() {
        editTimeLayout.setVisibility(View.GONE);
        if (editTimerMng != null) {
            editTimerMng.stopTimer();
            editTimerMng.cancel();
        }
    }

    /**
     * Inserts a row for the exported video. It holds the file path from the message, the title
     * from the arguments or else the pool's last name, the current time in ms, the preview and
     * edited paths, the analyzed flag, and the edit length divided by 1000. The new id is parsed
     * from the returned URI's last path segment; for example, a URI ending in /17 gives 17.
     */
    private void addEditedVideoToBD(String videoPath) {
        ContentValues values = new ContentValues();
        values.put(VideoInfoTable.Cols.FILE_PATH, videoPath);
        Bundle args = getArguments();
        String videoName = null;
        if (args != null) {
            videoName = args.getString(EXTRA_EDITED_VIDEO_NAME);
        }
        if (videoName == null) {
            videoName = PictureSaverPool.getLastVideoName();
        }
        values.put(VideoInfoTable.Cols.TITLE, videoName);
        values.put(VideoInfoTable.Cols.CREATING_DATE, (new Date()).getTime());
        values.put(VideoInfoTable.Cols.PREVIEW_PATH, PictureSaverPool.getLastVideoPreviewPath());
        // The analyzed flag makes a later open of this row use the edited path in multipane mode.
        values.put(VideoInfoTable.Cols.ANALYZED, VideoInfoTable.ANALYZED_TYPE);
        values.put(VideoInfoTable.Cols.RECORD_LENGTH, EditTimeManager.getEditTime() / MILLIS_IN_SEC);
        values.put(VideoInfoTable.Cols.EDITED_FILE_PATH, PictureHandler.getLastEditedVideoPath());
        Uri uri = getActivity().getContentResolver().insert(
                DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME), values);
        openedVideoId = Integer.parseInt(uri.getLastPathSegment());
    }

    /*
     * OnClickListener Interface implementation
     */
    @Override
    public void onClick(View view) {
        // The clear button wipes both the figures on screen and the frame surface's drawing
        // history. Ids not listed here fall to the default case, which does nothing.
        switch (view.getId()) {
        case R.id.analyzer_switcher:
            handleModeSwitching();
            break;

        case R.id.analyzer_play_pause_btn:
            handlePlayButtonPress();
            break;

        case R.id.analyzer_record_button:
            handleRecordButtonPress();
            break;

        case R.id.analyzer_clear_screen:
            figureArea.clearScreen();
            drawingArea.clearDrawingHistory();
            break;

        default:
            break;
        }
    }

    /*
     * OnTouchListener interface implementation
     */
    @Override
    public boolean onTouch(View view, MotionEvent me) {

        // A touch on the wheel while playing pauses playback and realigns the wheel to the paused
        // frame, with the change listener removed for the move. Returning true consumes the event,
        // so the wheel does not scroll from that touch. When not playing, false lets the wheel
        // handle the touch.
        boolean actionConsumed = false;

        if ((view.getId() == R.id.analyzer_dial_scrooling_wheel) && isPlaying) {
            gaugeVideoManager.pauseVideoPlaying(true);
            dialScroller.removeChangingListener(this);
            playPauseButton.setImageResource(R.drawable.play_button);
            dialScroller.setCurrentItem(library.getFrameAmount()
                    - gaugeVideoManager.getCurrentFrameNumber());
            isPlaying = !isPlaying;
            dialScroller.addChangingListener(this);
            actionConsumed = true;
        }
        return actionConsumed;
    }

    /*
     * OnSeekBarChangeListener interface implementation
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // This accepts exactly the 0..16 range set by setMax(GUAGUE_RANGE).
        if ((progress >= 0) && (progress <= AnalyzerBottomBar.GUAGUE_RANGE)) {
            // The position is applied as the speed first. While playing, the middle position
            // pauses playback and any other position resumes it. Positions above the middle play
            // forward, and the middle and below play backward.
            gaugeVideoManager.setPlayingSpeed(progress);

            if (isPlaying) {
                if (progress != AnalyzerBottomBar.GUAGUE_MIDDLE) {
                    gaugeVideoManager.pauseVideoPlaying(false);
                } else {
                    gaugeVideoManager.pauseVideoPlaying(true);
                }
            }

            if (progress > AnalyzerBottomBar.GUAGUE_MIDDLE) {
                gaugeVideoManager.setPlayingBack(false);
            } else {
                gaugeVideoManager.setPlayingBack(true);
            }
        }
    }

    /**
     * Nothing happens at the start or end of tracking; each change is applied as it comes in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The wheel item is mapped to a frame in reverse, then nudged one step in the direction of
     * movement. With 100 frames, moving from 60 to 59 gives 41 plus one, which is 42. Moving from
     * 60 to 61 gives 39 minus one, which is 38. When paused, the picture uses the un-nudged shift
     * (41 or 39), while the manager and the labels get the nudged frame.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {

        int currFrame = library.getFrameAmount() - newValue;

        if (newValue < oldValue) {
            ++currFrame;
        } else {
            --currFrame;
        }

        // The range check accepts newValue up to and including the adapter's item count.
        if (newValue >= 0 && newValue <= dialWheelAdapter.getItemsCount()) {

            if (!isPlaying) {
                int shift = library.getFrameAmount() - newValue;
                drawingArea.showPicture(library.getFrame(shift), shift, !analyzedPlaying);
                gaugeVideoManager.setCurrentFrameNumber(currFrame);
            }

            if (isDialMode) {
                // This is true only at item 0, because frameAmount minus newValue reaches
                // frameAmount only when newValue is 0 or below.
                isScrollAtTheEnd = library.getFrameAmount() - newValue >= library.getFrameAmount();
            }
            handleVideoScrolling(currFrame);
        }
    }

    /**
     * The listener is applied in addListeners and in onResume's simple-style top bar, so it must
     * be set before those run.
     */
    public void setLibraryButtonListener(android.view.View.OnClickListener listener) {
        this.libraryButtonListener = listener;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    /**
     * true allows sensor-driven rotation and false requests SCREEN_ORIENTATION_NOSENSOR; the only
     * call here passes false, when recording starts.
     */
    private void enableScreenRotation(boolean enableRotation) {
        int configFlag = (enableRotation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        getActivity().setRequestedOrientation(configFlag);
    }

    /**
     * One listener serves both the chooser button and the popup's figure items.
     */
    private class FigureChooser implements View.OnClickListener {

        /**
         * Non-null while the figure popup is open; chooser-button clicks use it to open or close
         * the popup.
         */
        private PopupWindow popupWindow;

        /**
         * Any click that is not from the chooser button closes an open popup first. The four
         * figure ids set the drawing type and the button's icon. Any other id, such as the chooser
         * button, toggles the popup, which is as wide as the button. Its x is the fragment view's
         * screen left plus the button's left, and its y is the button's top plus its height. For
         * example, view left 10 with the button at left 20, top 80 and height 40 gives (30, 120).
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if ((figureChooserButton.getId() != id) && (popupWindow != null)) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            if (R.id.raw_figure == id) {
                figureArea.setDrawingFigureType(CurveDrawing.CURVE);
                figureChooserButton.setImageResource(R.drawable.drop_squiggle_btn);

            } else if (R.id.line == id) {
                figureArea.setDrawingFigureType(LineDrawing.LINE);
                figureChooserButton.setImageResource(R.drawable.drop_line_btn);

            } else if (R.id.circle == id) {
                figureArea.setDrawingFigureType(CircleDrawing.CIRCLE);
                figureChooserButton.setImageResource(R.drawable.drop_circle_btn);

            } else if (R.id.square == id) {
                figureArea.setDrawingFigureType(RectangleDrawing.RECTANGLE);
                figureChooserButton.setImageResource(R.drawable.drop_square_btn);

            } else {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                } else {
                    View mypopView = View.inflate(getActivity().getApplicationContext(), R.layout.analyze_figure_popup, null);
                    mypopView.findViewById(R.id.raw_figure).setOnClickListener(this);
                    mypopView.findViewById(R.id.line).setOnClickListener(this);
                    mypopView.findViewById(R.id.square).setOnClickListener(this);
                    mypopView.findViewById(R.id.circle).setOnClickListener(this);

                    popupWindow = new PopupWindow(mypopView, figureChooserButton.getWidth(), LayoutParams.WRAP_CONTENT);
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                    Rect location = new Rect();
                    getView().getGlobalVisibleRect(location);
                    Point offset = new Point(location.left, location.top);
                    figureChooserButton.getGlobalVisibleRect(location);
                    popupWindow.showAtLocation(getView(), Gravity.NO_GRAVITY, location.left + offset.x,
                            location.top + figureChooserButton.getHeight());
                }
            }
        }
    }
}
