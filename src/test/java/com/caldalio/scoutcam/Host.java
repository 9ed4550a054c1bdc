/*
 * Stands in for the device and the user while the app runs under Robolectric. idle and idleUntil
 * advance the main looper's clock in step with wall-clock time, so delayed main-thread messages
 * and the app's own threads both make progress. frame and feedFrames push NV21 preview frames into
 * the shadow camera, and recordClip chains these to record a clip and return the id passed to the
 * save screen. startDevice must run before any recording or row lookup, since it mounts storage
 * and registers the content provider that row and insertVideo use. browse and followSignIn
 * complete a web sign-in over real HTTP, and openAnalyzer and destroySurface play the display's
 * surface callbacks.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caldalio.scoutcam.activity.VideoAnalyzerFragmentActivity;
import com.caldalio.scoutcam.activity.VideoRecorderActivity;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.ScoutDbContentProvider;
import com.caldalio.scoutcam.utils.CameraManager;

import host.CanvasSurfaceViewShadow;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's and the user's part in the tests: the camera's frames, real time passing while the
 * main looper runs, and a clip recorded the way a user records one.
 */
final class Host {

	/**
	 * Preview frame size in landscape; RecordAndFileTest expects the saved images with these two
	 * swapped.
	 */
	static final int FRAME_WIDTH = 640;
	static final int FRAME_HEIGHT = 480;

	private Host() {
	}

	/** Runs the main looper while real time passes, until the condition holds. */
	static void idleUntil(String what, BooleanSupplier condition) {
		// A 60-second wall-clock limit, so a condition that is never met fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Short 20 ms slices mean the condition is rechecked soon after each bit of looper
			// work.
			idle(20);
		}
	}

	/**
	 * Runs the main looper while the given real time passes; the looper's clock follows, so that
	 * delayed messages come due as on a device.
	 */
	static void idle(long millis) {
		long start = System.currentTimeMillis();
		long last = start;
		// Runs what is already due before any time passes, so idle(0) only drains the queue and
		// never sleeps.
		shadowOf(Looper.getMainLooper()).idle();
		while (System.currentTimeMillis() < start + millis) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Turned into an assertion error so the test fails rather than going on with a
				// shortened wait.
				throw new AssertionError(e);
			}
			long now = System.currentTimeMillis();
			// The clock is advanced by the real time measured since the last step, not by a fixed
			// 10 ms, so oversleeping still keeps the looper level with wall time; a 200 ms call
			// moves it about 200 ms over some 20 steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** Lets the main looper's clock run on, as time passes on a device. */
	static void advance(Duration duration) {
		// Unlike idle, this moves only the looper's clock and returns at once, so threads get no
		// extra real time.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** An NV21 preview frame of the given brightness. */
	static byte[] frame(int luma) {
		// NV21 is a full-size luma plane followed by interleaved chroma at a quarter of that size:
		// 640 * 480 * 3 / 2 = 460800 bytes.
		byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
		java.util.Arrays.fill(frame, 0, FRAME_WIDTH * FRAME_HEIGHT, (byte) luma);
		// 128 is neutral chroma, so frames are grey and differ only in brightness.
		java.util.Arrays.fill(frame, FRAME_WIDTH * FRAME_HEIGHT, frame.length, (byte) 128);
		return frame;
	}

	/**
	 * What the device does before the app runs: mounts the storage card, where the app keeps its
	 * recordings, and creates the app's content provider at the process start.
	 */
	static void startDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Must come before any query or insert on this authority; row and insertVideo depend on
		// it.
		Robolectric.setupContentProvider(ScoutDbContentProvider.class, DbContentDescriptor.AUTHORITY);
	}

	static void declareCamera() {
		// Recorder tests call this before building the recorder activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/** The camera the recorder has open. */
	static Camera camera(Activity activity) {
		return CameraManager.getInstance(activity, null).getCameraInstance();
	}

	/** Feeds preview frames for the given real time. */
	static void feedFrames(Camera camera, long millis) {
		long end = System.currentTimeMillis() + millis;
		int luma = 16;
		while (System.currentTimeMillis() < end) {
			shadowOf(camera).invokePreviewCallback(frame(luma));
			// Brightness steps 16, 40, 64 … 232, then (232 + 24) % 240 = 16, so consecutive frames
			// always differ.
			luma = (luma + 24) % 240;
			// About 60 ms of real time per frame, roughly 16 frames a second.
			idle(60);
		}
	}

	/** The intent the activity started next, once it has started one. */
	static Intent awaitStartedActivity(Activity activity) {
		// Peeks first so that waiting does not consume the intent; the next line then takes it off
		// the queue.
		idleUntil("a started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Records a clip as a user does: record, frames for the given time, stop. Returns the id the
	 * save screen is opened with.
	 */
	static int recordClip(long millis) {
		declareCamera();
		ActivityController<VideoRecorderActivity> recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
		Camera camera = camera(recorder.get());
		recorder.get().findViewById(R.id.video_recorder_record_btn).performClick();
		feedFrames(camera, millis);
		// Moves the looper's clock a further second, without waiting, before the stop click.
		advance(Duration.ofSeconds(1));
		recorder.get().findViewById(R.id.video_recorder_record_btn).performClick();
		Intent saver = awaitStartedActivity(recorder.get());
		// The recorder is taken through the rest of its lifecycle only after the saver intent has
		// been read.
		recorder.pause().stop().destroy();
		assertNotNull(saver.getExtras());
		// -1 stands for a missing extra; a later row lookup with it fails its assertion.
		return saver.getIntExtra("video_info_id", -1);
	}

	/**
	 * What a browser does with a page: opens it once and gives the address it redirects to, or the
	 * page itself.
	 */
	static String browse(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed, so a 3xx answer yields the next address instead of the
			// target page.
			connection.setInstanceFollowRedirects(false);
			int status = connection.getResponseCode();
			// Any 3xx status counts, since e.g. 302 / 100 == 3.
			if (status / 100 == 3) {
				return connection.getHeaderField("Location");
			}
			// For statuses of 400 and up getInputStream throws, so the error body is read instead.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * What a browser does with the sign-in page a WebView shows: follows it, and the page's client
	 * sees where it leads.
	 */
	static void followSignIn(WebView page) {
		// The WebView's client is told that the redirect target started loading, as a real WebView
		// would report it.
		shadowOf(page).getWebViewClient().onPageStarted(page, browse(shadowOf(page).getLastLoadedUrl()), null);
	}

	/** The WebView a dialog shows. */
	static WebView webViewOf(Dialog dialog) {
		WebView page = findWebView(dialog.getWindow().getDecorView());
		assertNotNull(page);
		return page;
	}

	/**
	 * Depth-first search of the view tree, returning the first WebView found or null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView page = findWebView(((ViewGroup) view).getChildAt(i));
			if (page != null) {
				return page;
			}
		}
		return null;
	}

	/** Opens a clip in the analyser; the display creates its surface, as a device's does. */
	static ActivityController<VideoAnalyzerFragmentActivity> openAnalyzer(int videoId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAnalyzerFragmentActivity.class);
		intent.putExtra("video_id", videoId);
		ActivityController<VideoAnalyzerFragmentActivity> analyzer =
				Robolectric.buildActivity(VideoAnalyzerFragmentActivity.class, intent).setup();
		// Drains messages posted during setup before the surface view is looked up.
		idle(0);
		CanvasSurfaceViewShadow.CanvasHolder display = display(analyzer.get().findViewById(R.id.surface));
		for (SurfaceHolder.Callback callback : display.getCallbacks()) {
			callback.surfaceCreated(display);
		}
		// Callbacks come in a device's order, created and then changed; 480 by 640 is a portrait
		// surface, the frame's sides swapped.
		display.emitSurfaceChanged(0, 480, 640);
		// 200 ms of real time lets work started by the surface callbacks settle.
		idle(200);
		return analyzer;
	}

	/** The display destroys the surface, as a device's does when the app goes to the background. */
	static void destroySurface(View surface) {
		CanvasSurfaceViewShadow.CanvasHolder display = display(surface);
		for (SurfaceHolder.Callback callback : display.getCallbacks()) {
			callback.surfaceDestroyed(display);
		}
	}

	/** The display behind a SurfaceView. */
	static CanvasSurfaceViewShadow.CanvasHolder display(View surface) {
		// The runner's CanvasSurfaceViewShadow backs SurfaceView, and its fake holder plays the
		// display.
		return ((CanvasSurfaceViewShadow) Shadow.extract(surface)).getFakeSurfaceHolder();
	}

	/** The video_info row with that id. */
	static ContentValues row(int id) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				DbContentDescriptor.getTableURI("video_info"), null, "_id=?", new String[] { "" + id }, null);
		// Fails when no row has that id.
		assertTrue(cursor.moveToFirst());
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		cursor.close();
		return values;
	}

	/** A video_info row, as the recorder or the analyser would have left it. */
	static int insertVideo(ContentValues values) {
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DbContentDescriptor.getTableURI("video_info"), values);
		// The provider's insert URI ends in the new row's id.
		return Integer.parseInt(uri.getLastPathSegment());
	}
}
