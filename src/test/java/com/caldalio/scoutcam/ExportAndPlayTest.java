/*
 * Records an analysis of a clip recorded before each test, then checks the exported file, its
 * database row and its playback from the library. External ffmpeg and ffprobe processes are run:
 * ffmpeg writes a voice file where the app reads its microphone recording, and ffprobe counts the
 * video's frames and detects an audio stream. Failing exports, from an unreadable voice file or
 * two record presses at once, must end in an error toast, no next screen and no analysed row. The
 * player's error handling is checked both with and without an activity that can view the file.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.caldalio.scoutcam.activity.LibraryActivity;
import com.caldalio.scoutcam.activity.VideoAnalyzerFragmentActivity;
import com.caldalio.scoutcam.activity.VideoPlayerActivity;
import com.caldalio.scoutcam.activity.VideoSaverActivity;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.utils.FileManager;
import com.caldalio.scoutcam.videotool.AudioManager;
import com.caldalio.scoutcam.videotool.VideoSurfaceView;
import com.caldalio.scoutcam.view.ExtendedVideoView;

import host.HostTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Record an analysis of a clip into a new video, then play it from the library.
 */
@RunWith(HostTestRunner.class)
public class ExportAndPlayTest {

	/**
	 * Id from Host.recordClip; openAnalyzer opens this clip.
	 */
	private int clipId;

	@Before
	public void recordClip() {
		Host.startDevice();
		clipId = Host.recordClip(2500);
	}

	@Test
	public void analysisIsExportedAndPlaysFromTheLibrary() throws Exception {
		// With voice the export must carry an audio stream; the analyser's next screen is the
		// saver.
		Intent saver = recordAnalysis(true);
		assertEquals(VideoSaverActivity.class.getName(), saver.getComponent().getClassName());
		// The saver gets the new row's id as "video_info_id"; -1 stands for a missing extra.
		ContentValues row = Host.row(saver.getIntExtra("video_info_id", -1));
		assertEquals(1, (int) row.getAsInteger("analyzed"));
		// edited_path is the exported video and file_path the directory of its frame files.
		File video = new File(row.getAsString("edited_path"));
		File frames = new File(row.getAsString("file_path"));
		assertTrue(new File(row.getAsString("preview_path")).isFile());
		// The video must have exactly as many frames as the frames directory has files.
		assertEquals(frames.list().length, Integer.parseInt(probe(video, "v", "stream=nb_read_frames")));
		// The audio stream exists because a voice file was written during recording.
		assertEquals("audio", probe(video, "a", "stream=codec_type"));

		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		ListView list = (ListView) library.get().findViewById(R.id.library_video_list);
		shadowOf(list).populateItems();
		// Clicking the library's first row must start the player for the exported video.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent playing = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), playing.getComponent().getClassName());

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, playing).setup().get();
		ExtendedVideoView view = (ExtendedVideoView) player.findViewById(R.id.videoview);
		assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());
		// The view has a background until playback starts; a short idle after start it must be
		// gone.
		assertNotNull(view.getBackground());
		view.start();
		Host.idle(100);
		assertNull(view.getBackground());
	}

	@Test
	public void analysisWithoutVoiceHasNoAudio() throws Exception {
		Intent saver = recordAnalysis(false);
		File video = new File(Host.row(saver.getIntExtra("video_info_id", -1)).getAsString("edited_path"));
		assertTrue(video.isFile());
		// ffprobe prints nothing when no audio stream exists, which run() returns as "".
		assertEquals("", probe(video, "a", "stream=codec_type"));
	}

	@Test
	public void exportEndingWithTheAppInTheBackgroundStillAddsTheVideo() {
		ActivityController<VideoAnalyzerFragmentActivity> analyzer = openAnalyzer();
		View record = analyzer.get().findViewById(R.id.analyzer_record_button);
		// The first click starts recording and the second stops it.
		record.performClick();
		Host.idle(1000);
		record.performClick();
		// The analyser is paused, its surface destroyed and then stopped while the export is still
		// running.
		analyzer.pause();
		Host.destroySurface(analyzer.get().findViewById(R.id.surface));
		analyzer.stop();
		// The export must still open the saver and write its file after the app left the
		// foreground.
		Intent saver = Host.awaitStartedActivity(analyzer.get());
		ContentValues row = Host.row(saver.getIntExtra("video_info_id", -1));
		assertTrue(new File(row.getAsString("edited_path")).isFile());
		// The preview image must sit inside the frames directory.
		assertEquals(new File(row.getAsString("file_path")), new File(row.getAsString("preview_path")).getParentFile());
	}

	@Test
	public void failedMergeAddsNoVideo() throws Exception {
		ActivityController<VideoAnalyzerFragmentActivity> analyzer = openAnalyzer();
		analyzer.get().findViewById(R.id.analyzer_record_button).performClick();
		Host.idle(800);
		// Overwrites the voice file with plain text mid-recording, so merging it into the video
		// must fail.
		try (FileOutputStream voice = new FileOutputStream(voiceFile())) {
			voice.write("not a recording".getBytes("UTF-8"));
		}
		analyzer.get().findViewById(R.id.analyzer_record_button).performClick();
		assertExportAddsNoVideo(analyzer);
	}

	@Test
	public void recordPressedTwiceAtOnceAddsNoVideo() {
		// A thread-safe list, since exceptions may be reported from the app's worker threads.
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from every thread; the previous handler is put back in
		// finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			ActivityController<VideoAnalyzerFragmentActivity> analyzer = openAnalyzer();
			View record = analyzer.get().findViewById(R.id.analyzer_record_button);
			// The display is held meanwhile, so that no frame is drawn between the two presses.
			synchronized (Host.display(analyzer.get().findViewById(R.id.surface))) {
				record.performClick();
				record.performClick();
			}
			assertExportAddsNoVideo(analyzer);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Neither press may have made any thread throw.
		assertEquals(Collections.emptyList(), uncaught);
	}

	private static void assertExportAddsNoVideo(ActivityController<VideoAnalyzerFragmentActivity> analyzer) {
		// Any toast marks the export's end; it must be the video-not-available error.
		Host.idleUntil("the export's end", () -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_video_is_na),
				ShadowToast.getTextOfLatestToast());
		// No next screen is opened and the analyser stays open.
		assertNull(shadowOf(analyzer.get()).getNextStartedActivity());
		assertFalse(analyzer.get().isFinishing());
		// No row may be marked analysed.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				DbContentDescriptor.getTableURI("video_info"), null, "analyzed = 1", null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	@Test
	public void playerErrorHandsTheFileToAViewerOrToasts() {
		// This file is never created, so playing it fails.
		File video = new File(FileManager.getVideoDir(), "broken.mp4");
		// A row whose edited video is the missing file; its inserted id is passed as "video_id".
		ContentValues values = new ContentValues();
		values.put("file_path", FileManager.getVideoDir().getAbsolutePath());
		values.put("edited_path", video.getAbsolutePath());
		values.put("analyzed", 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		intent.putExtra("video_id", Host.insertVideo(values));

		// With activity checking on, starting an activity nothing can handle fails, so the player
		// must show the error toast and finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		error(player);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_playing_video),
				ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		error(player);
		Intent viewer = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(video), viewer.getData());
		assertEquals("video/*", viewer.getType());
	}

	private static void error(VideoPlayerActivity player) {
		ExtendedVideoView view = (ExtendedVideoView) player.findViewById(R.id.videoview);
		MediaPlayer.OnErrorListener listener = shadowOf(view).getOnErrorListener();
		// The player's error listener must report the error as handled by returning true; the
		// MediaPlayer passed is null.
		assertTrue(listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
	}

	/**
	 * Opens the clip in the analyser, draws a line, records for a while with or without the
	 * microphone's file, and returns the screen the analyser opens at the end.
	 */
	private Intent recordAnalysis(boolean withVoice) throws Exception {
		ActivityController<VideoAnalyzerFragmentActivity> analyzer = openAnalyzer();
		VideoSurfaceView surface = (VideoSurfaceView) analyzer.get().findViewById(R.id.surface);
		long now = SystemClock.uptimeMillis();
		// A line drawn before recording, so the export has a figure on it.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 250, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 250, 0));

		analyzer.get().findViewById(R.id.analyzer_record_button).performClick();
		// While recording, the timer is shown.
		assertTrue(analyzer.get().findViewById(R.id.timer).isShown());
		Host.idle(1500);
		if (withVoice) {
			// The voice file is written before recording stops, so the stop finds it in place.
			makeVoice();
		}
		analyzer.get().findViewById(R.id.analyzer_record_button).performClick();
		// The next screen is awaited because the export runs in the background; the analyser must
		// then be finishing.
		Intent next = Host.awaitStartedActivity(analyzer.get());
		assertTrue(analyzer.get().isFinishing());
		return next;
	}

	private ActivityController<VideoAnalyzerFragmentActivity> openAnalyzer() {
		// The voice file has a fixed name, so one left from an earlier test is removed before it
		// could be merged.
		voiceFile().delete();
		return Host.openAnalyzer(clipId);
	}

	private static File voiceFile() {
		return new File(FileManager.getAudioDir(), AudioManager.TEMP_AUDIO_NAME);
	}

	/** The microphone's recording, written where the app records it, as the device would. */
	private static void makeVoice() throws Exception {
		// Writes a two-second AAC tone; -y overwrites an existing file and -v error keeps output
		// to errors.
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
				"-c:a", "aac", voiceFile().getAbsolutePath());
	}

	private static String probe(File video, String stream, String entry) throws Exception {
		// -count_frames decodes the stream so nb_read_frames exists; csv=p=0 prints the bare
		// value, and an absent stream prints nothing.
		return run("ffprobe", "-v", "error", "-count_frames", "-select_streams", stream, "-show_entries", entry,
				"-of", "csv=p=0", video.getAbsolutePath());
	}

	private static String run(String... command) throws IOException, InterruptedException {
		// stderr is merged into the output, so a failing tool's message shows in the assertion.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closes the tool's input so it never waits on it.
		process.getOutputStream().close();
		String output;
		// The \A delimiter reads the whole output as one token; empty output gives "".
		try (Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			output = scanner.hasNext() ? scanner.next().trim() : "";
		}
		// The output is read before waiting, so a full pipe cannot stall the process; a non-zero
		// exit fails with the output as message.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

}
