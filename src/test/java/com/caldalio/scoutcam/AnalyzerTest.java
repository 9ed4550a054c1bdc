/*
 * Opens the analyser on a clip recorded before every test and drives it through its widgets: the
 * play toggle, progress bar, dial wheel, gauge, figure chooser and drawing surface. Each test
 * calls open() first; it fills the shared fields from the latest popup window, so those fields are
 * only valid after that call. Frames posted to the surface are seen through the CanvasHolder that
 * Host returns for it. Figures are checked by reading the surface's private FigureDrawer by
 * reflection and drawing it once onto a 480x640 test canvas, whose shadow records each draw call.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldalio.scoutcam.activity.VideoAnalyzerFragmentActivity;
import com.caldalio.scoutcam.videotool.VideoSurfaceView;
import com.caldalio.scoutcam.videotool.figure.FigureDrawer;

import host.CanvasSurfaceViewShadow;
import host.HostTestRunner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * A recorded clip in the analyser: playback, the dial wheel, the gauge and the figures.
 */
@RunWith(HostTestRunner.class)
public class AnalyzerTest {

	/**
	 * Id returned by Host.recordClip; it is used to open the analyser and to look up the clip's
	 * fps in fps().
	 */
	private int videoId;
	private ActivityController<VideoAnalyzerFragmentActivity> analyzer;
	private VideoSurfaceView surface;
	/**
	 * Sees what the surface receives: posted frame count, last bitmap, and a way to emit a surface
	 * size change.
	 */
	private CanvasSurfaceViewShadow.CanvasHolder display;
	/**
	 * Content view of the popup that open() reads; play, progress, wheel, gauge, mode switch and
	 * clear button are all found in it.
	 */
	private View bar;
	private ToggleButton play;
	private SeekBar progress;

	/**
	 * Runs before every test, so each test works on the clip recorded here.
	 */
	@Before
	public void recordClip() {
		Host.startDevice();
		videoId = Host.recordClip(2500);
	}

	@Test
	public void playAdvancesFramesAndPauseStops() {
		open();
		TextView time = (TextView) bar.findViewById(R.id.analyzer_time_value);
		// A freshly opened analyser shows the first frame.
		assertEquals(0, progress.getProgress());

		play.performClick();
		Host.idle(1200);
		int playing = progress.getProgress();
		// Playing for that long must have advanced at least five frames.
		assertTrue("progress " + playing, playing >= 5);
		// Back is pressed while the clip plays, and the activity must stay open.
		analyzer.get().onBackPressed();
		assertFalse(analyzer.get().isFinishing());

		// The second click on the toggle pauses.
		play.performClick();
		Host.idle(200);
		// The first short idle lets a frame already under way land before the paused position is
		// read; after more idling it must be unchanged.
		int paused = progress.getProgress();
		Host.idle(500);
		assertEquals(paused, progress.getProgress());
		// The label shows whole seconds as paused / fps with two digits, e.g. paused 45 at 30 fps
		// gives "0:01"; this form only holds for clips under a minute.
		assertEquals("0:" + String.format("%02d", paused / fps()), time.getText().toString());
		assertTrue(display.getPostedFrames() > 10);

		// The library button must finish the analyser.
		analyzer.get().findViewById(R.id.analyzer_library_button).performClick();
		assertTrue(analyzer.get().isFinishing());
	}

	@Test
	public void playAtTheLastFrameStartsAgainFromTheFirst() {
		open();
		play.performClick();
		// Play switches itself off when the clip ends, which is the condition waited for.
		Host.idleUntil("the end of the clip", () -> !play.isChecked());
		// The last frame's index is one below the bar's max, e.g. max 75 leaves progress at 74.
		assertEquals(progress.getMax() - 1, progress.getProgress());

		play.performClick();
		Host.idle(300);
		// Play at the end restarts from the start, so shortly after it the position is in the
		// clip's first half.
		assertTrue("progress " + progress.getProgress(), progress.getProgress() < progress.getMax() / 2);
	}

	@Test
	public void wheelDragShowsThatFrame() {
		open();
		ViewGroup wheel = (ViewGroup) bar.findViewById(R.id.analyzer_dial_scrooling_wheel);
		// Width of one wheel item; dragging by three of them must step three frames.
		int item = wheel.getChildAt(0).getWidth();
		assertTrue(item > 0);
		long now = SystemClock.uptimeMillis();
		// All three events share one timestamp; the single move spans 3 * item, e.g. item 40 moves
		// x from 100 to 220.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + 3 * item, 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + 3 * item, 10, 0));
		Host.idle(300);
		assertEquals(3, progress.getProgress());
		// Dragging the wheel selects a frame without starting playback.
		assertFalse(play.isChecked());
	}

	@Test
	public void gaugeSetsDirectionAndStopsInTheMiddle() {
		open();
		ToggleButton mode = (ToggleButton) bar.findViewById(R.id.analyzer_switcher);
		SeekBar gauge = (SeekBar) bar.findViewById(R.id.analyzer_gauge_scroling_wheel);
		// The mode toggle swaps the dial wheel for the gauge.
		mode.performClick();
		assertEquals(View.VISIBLE, gauge.getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.analyzer_dial_scrooling_wheel).getVisibility());
		// The gauge starts at 8, the middle, where there is no speed.
		assertEquals(8, gauge.getProgress());

		play.performClick();
		// With the gauge in the middle, play does not start.
		assertFalse("no speed in the middle", play.isChecked());

		// 16 plays forward, 0 plays backward, and 8 stops again, checked in that order below.
		gauge.setProgress(16);
		play.performClick();
		Host.idle(800);
		int forward = progress.getProgress();
		assertTrue("forward " + forward, forward >= 4);

		gauge.setProgress(0);
		Host.idle(400);
		assertTrue("backward " + progress.getProgress(), progress.getProgress() < forward);

		gauge.setProgress(8);
		Host.idle(200);
		int stopped = progress.getProgress();
		Host.idle(400);
		// Stopped at the middle, the position no longer changes.
		assertEquals(stopped, progress.getProgress());

		// Switching back shows the dial wheel again and leaves playback off.
		mode.performClick();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.analyzer_dial_scrooling_wheel).getVisibility());
		assertFalse(play.isChecked());
	}

	@Test
	public void eachFigureIsDrawnOnTheFrameAndClearEmptiesThem() throws Exception {
		open();
		FigureDrawer figures = figureDrawer();
		ImageView chooser = (ImageView) analyzer.get().findViewById(R.id.analyzer_drawing_figure);
		// Parallel arrays: the popup item for each figure and the image the chooser must show once
		// it is picked.
		int[] items = { R.id.line, R.id.circle, R.id.square, R.id.raw_figure };
		int[] images = { R.drawable.drop_line_btn, R.drawable.drop_circle_btn, R.drawable.drop_square_btn,
				R.drawable.drop_squiggle_btn };
		for (int i = 0; i < items.length; i++) {
			chooseFigure(items[i]);
			assertEquals(images[i], shadowOf(chooser.getDrawable()).getCreatedFromResId());
			// Each figure is shifted 20 px right of the last so they do not coincide, e.g. i = 2
			// drags (80, 60) to (180, 200).
			drag(40 + 20 * i, 60, 140 + 20 * i, 200);
		}

		// Line, circle, square and raw figure must each give exactly one line, oval, rect and path
		// call.
		ShadowLegacyCanvas drawn = drawn(figures);
		assertEquals(1, drawn.getLinePaintHistoryCount());
		assertEquals(1, drawn.getOvalPaintHistoryCount());
		assertEquals(1, drawn.getRectPaintHistoryCount());
		assertEquals(1, drawn.getPathPaintHistoryCount());
		Host.idle(300);
		// After idling, the display's bitmap must have the path drawn on it, so the surface itself
		// drew the figures onto the frame.
		assertTrue(shadowOf(display.getBitmap()).getDescription().contains("Path"));

		bar.findViewById(R.id.analyzer_clear_screen).performClick();
		// Clearing the screen leaves nothing to draw.
		assertFalse(figures.canDraw());
	}

	@Test
	@Config(qualifiers = "land")
	public void touchesLandOnTheFramePointUnderThemOnAWiderSurface() throws Exception {
		open();
		int width = surface.getWidth();
		int height = surface.getHeight();
		// The surface is wider than the 480:640 frame, so the frame is scaled to fit the height
		// and centred with side margins.
		assertTrue(width * 640 > height * 480);
		// Reports the surface's real size so the view recomputes its frame placement before
		// touches arrive.
		display.emitSurfaceChanged(0, width, height);
		Host.idle(300);
		// Maps frame points to screen points; e.g. 1280x720 gives scale min(2.667, 1.125) = 1.125
		// and left (1280 - 540) / 2 = 370, so frame point (48, 64) is touched at (424, 72).
		float scale = Math.min(width / 480f, height / 640f);
		float left = (width - 480 * scale) / 2;
		chooseFigure(R.id.line);
		drag((int) (left + 48 * scale), (int) (64 * scale), (int) (left + 432 * scale), (int) (576 * scale));
		ShadowCanvas.LinePaintHistoryEvent line = drawn(figureDrawer()).getDrawnLine(0);
		// The figure must be stored in frame coordinates; the tolerance of 3 absorbs the int
		// truncation of the touch points.
		assertEquals(48, line.startX, 3);
		assertEquals(64, line.startY, 3);
		assertEquals(432, line.stopX, 3);
		assertEquals(576, line.stopY, 3);
	}

	@Test
	public void aDestroyedSurfaceEndsItsDrawingThreads() throws Exception {
		open();
		// Both threads are read by reflection, the saving thread being a field of the drawing
		// thread.
		Thread drawer = (Thread) field(VideoSurfaceView.class, "mSurfaceDrawer").get(surface);
		Thread saver = (Thread) field(drawer.getClass(), "mSavingThread").get(drawer);
		Host.destroySurface(surface);
		// Destroying the surface must end both threads; the wait only ends when neither is alive.
		Host.idleUntil("the drawing threads' end", () -> !drawer.isAlive() && !saver.isAlive());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheLibraryBeside() {
		open();
		ListView library = (ListView) analyzer.get().findViewById(R.id.library_video_list);
		// Lays out the list's items so its children can be counted.
		shadowOf(library).populateItems();
		// The one clip recorded before the test is the only item.
		assertEquals(1, library.getChildCount());
		assertEquals(View.GONE, analyzer.get().findViewById(R.id.library_top_bar).getVisibility());
		// In this side library the edit button is INVISIBLE, not GONE, and the top bar and the
		// record button are GONE.
		assertEquals(View.INVISIBLE,
				library.getChildAt(0).findViewById(R.id.library_edit_button).getVisibility());
		assertEquals(View.GONE, analyzer.get().findViewById(R.id.analyzer_record_button).getVisibility());
	}

	/** Opens the clip in the analyser, with its bottom bar. */
	private void open() {
		analyzer = Host.openAnalyzer(videoId);
		surface = (VideoSurfaceView) analyzer.get().findViewById(R.id.surface);
		display = Host.display(surface);
		// The bottom bar is the latest popup, so open() must run before any other popup is shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		bar = popup.getContentView();
		play = (ToggleButton) bar.findViewById(R.id.analyzer_play_pause_btn);
		progress = (SeekBar) bar.findViewById(R.id.analyzer_progress_bar);
	}

	/** Picks a figure from the chooser's popup. */
	private void chooseFigure(int item) {
		analyzer.get().findViewById(R.id.analyzer_drawing_figure).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The chooser's click must show the popup, and picking an item must dismiss it.
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		assertFalse(popup.isShowing());
	}

	private int fps() {
		// Reads the clip's frames per second from its database row.
		return com.caldalio.scoutcam.db.DBTools.getVideoById(videoId,
				RuntimeEnvironment.getApplication().getContentResolver()).getFps();
	}

	/**
	 * Sends a down, a move to the midpoint, a move to the end and an up, all at one timestamp;
	 * e.g. (40, 60) to (140, 200) passes through (90, 130).
	 */
	private void drag(int fromX, int fromY, int toX, int toY) {
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The figures the surface keeps, read as its drawing thread draws them on each frame. */
	private FigureDrawer figureDrawer() throws Exception {
		return (FigureDrawer) field(VideoSurfaceView.class, "mFigureDrawer").get(surface);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Makes private fields readable.
		field.setAccessible(true);
		return field;
	}

	private static ShadowLegacyCanvas drawn(FigureDrawer figures) {
		// 480x640 matches the frame coordinates the figures are kept in.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.RGB_565));
		figures.draw(canvas);
		return (ShadowLegacyCanvas) Shadow.extract(canvas);
	}
}
