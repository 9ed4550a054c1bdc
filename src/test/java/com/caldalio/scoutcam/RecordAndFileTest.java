/*
 * Records clips through Host, with frames fed in real time, and checks what the recorder leaves
 * behind. That is a folder of numbered JPEG frames, a preview, and a video_info row whose fps is
 * its frame count per recorded second. The save screen is opened on a clip's id, and pausing it
 * writes the title, type, rating and comment back to the row. Other tests cover the fallback to
 * internal storage, the 30-second cap, pausing mid-recording, the default title, delete
 * confirmation and back navigation. Storage is mounted and the provider created before each test.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.caldalio.scoutcam.activity.LibraryActivity;
import com.caldalio.scoutcam.activity.VideoRecorderActivity;
import com.caldalio.scoutcam.activity.VideoSaverActivity;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.utils.FileManager;

import host.HostTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Record a clip with the recorder, then file it on the save screen.
 */
@RunWith(HostTestRunner.class)
public class RecordAndFileTest {

	/**
	 * Used by query to check that a deleted row is gone.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void startDevice() {
		Host.startDevice();
	}

	@Test
	public void recordedClipIsSavedAndFiled() throws Exception {
		// 2.5 s of fed frames; the checks below need at least ten saved.
		int id = Host.recordClip(2500);

		ContentValues row = Host.row(id);
		File folder = new File(row.getAsString("file_path"));
		// The first clip in a freshly created provider gets the folder "Video 001".
		assertEquals(new File(FileManager.getVideoDir(), "Video 001"), folder);
		String[] names = folder.list();
		Arrays.sort(names);
		assertTrue("frames: " + names.length, names.length >= 10);
		for (int i = 0; i < names.length; i++) {
			// Sorting the names first makes this check valid: frames are numbered from 0000.jpg,
			// zero-padded to four digits, with no gaps.
			assertEquals(String.format("%04d.jpg", i), names[i]);
		}
		BufferedImage first = ImageIO.read(new File(folder, names[0]));
		// Saved frames are portrait, so the 640 by 480 preview frames come out 480 wide and 640
		// high.
		assertEquals(FRAME_PORTRAIT_WIDTH, first.getWidth());
		assertEquals(FRAME_PORTRAIT_HEIGHT, first.getHeight());
		assertTrue(new File(row.getAsString("preview_path")).isFile());
		int length = row.getAsInteger("record_len");
		assertTrue("length " + length, length >= 2);
		// fps is the whole number of frames per recorded second; e.g. 25 frames over 2 s gives 12.
		assertEquals(names.length / length, (int) row.getAsInteger("fps"));
		assertEquals(0, (int) row.getAsInteger("analyzed"));

		ActivityController<VideoSaverActivity> saver = openSaver(id);
		((EditText) saver.get().findViewById(R.id.video_saver_title_input)).setText("Cup final");
		saver.get().findViewById(R.id.button_pro).performClick();
		((RatingBar) saver.get().findViewById(R.id.video_saver_rating_bar)).setRating(3);
		((EditText) saver.get().findViewById(R.id.video_saver_comment_input)).setText("Good press");
		// Pausing the saver writes the fields to the row, so the row is read again only after
		// this.
		saver.pause();

		row = Host.row(id);
		assertEquals("Cup final", row.getAsString("title"));
		// The pro button sets type P.
		assertEquals("P", row.getAsString("type"));
		assertEquals(3, (int) row.getAsInteger("rating"));
		assertEquals("Good press", row.getAsString("comment"));
	}

	@Test
	public void withoutAStorageCardTheClipIsKeptInTheAppsFiles() {
		// Unmounted after startDevice mounted it, so the recording has to be kept in the app's own
		// files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		File folder = new File(Host.row(Host.recordClip(1500)).getAsString("file_path"));
		// The clip folder sits three levels below the app's files directory.
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), folder.getParentFile().getParentFile().getParentFile());
		assertTrue(folder.list().length > 0);
	}

	@Test
	public void recordingStopsItselfAfterThirtySeconds() {
		Host.declareCamera();
		ActivityController<VideoRecorderActivity> recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
		Camera camera = Host.camera(recorder.get());
		recorder.get().findViewById(R.id.video_recorder_record_btn).performClick();
		TextView time = (TextView) recorder.get().findViewById(R.id.video_recorder_rec_time);

		Host.feedFrames(camera, 28000);
		// 28 s is short of the 30-second cap, so no screen has been started yet.
		assertEquals(null, shadowOf(recorder.get()).peekNextStartedActivity());

		// A further 3.5 s passes the cap, with room for the timer to react.
		Host.feedFrames(camera, 3500);
		Intent saver = Host.awaitStartedActivity(recorder.get());
		assertEquals(VideoSaverActivity.class.getName(), saver.getComponent().getClassName());
		// The on-screen time stops at 0:30 even when the row counts 31 seconds.
		assertEquals("0:30", time.getText().toString());
		// The timer thread checks the length before the tick it posted is counted, so the stop comes
		// at the 30th or the 31st counted second.
		int length = Host.row(saver.getIntExtra("video_info_id", -1)).getAsInteger("record_len");
		assertTrue("length " + length, length == 30 || length == 31);
	}

	@Test
	public void pauseWhileRecordingSavesTheClipAndTheRecorderRecordsAgain() {
		Host.declareCamera();
		ActivityController<VideoRecorderActivity> recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
		View record = recorder.get().findViewById(R.id.video_recorder_record_btn);
		record.performClick();
		Host.feedFrames(Host.camera(recorder.get()), 1500);
		// Pausing during a recording saves the clip and opens the saver without a stop click.
		recorder.pause();
		int first = Host.awaitStartedActivity(recorder.get()).getIntExtra("video_info_id", -1);

		recorder.resume();
		// After resume the same button records a new clip, which must get a folder of its own.
		record.performClick();
		Host.feedFrames(Host.camera(recorder.get()), 1500);
		record.performClick();
		int second = Host.awaitStartedActivity(recorder.get()).getIntExtra("video_info_id", -1);
		File firstFolder = new File(Host.row(first).getAsString("file_path"));
		File secondFolder = new File(Host.row(second).getAsString("file_path"));
		assertNotEquals(firstFolder, secondFolder);
		assertTrue(firstFolder.list().length > 0);
		assertTrue(secondFolder.list().length > 0);
	}

	@Test
	public void untouchedClipKeepsItsFolderNameAsTitle() {
		int id = insertClip();
		ActivityController<VideoSaverActivity> saver = openSaver(id);
		// With no title entered, the hint shows the folder name. Pausing stores it as the title,
		// with type G and rating 1 as defaults.
		assertEquals("Video 007", ((EditText) saver.get().findViewById(R.id.video_saver_title_input)).getHint());
		saver.pause();

		ContentValues row = Host.row(id);
		assertEquals("Video 007", row.getAsString("title"));
		assertEquals("G", row.getAsString("type"));
		assertEquals(1, (int) row.getAsInteger("rating"));
	}

	@Test
	public void deleteAsksThenRemovesRowAndFolder() throws Exception {
		int id = insertClip();
		File folder = new File(Host.row(id).getAsString("file_path"));
		ActivityController<VideoSaverActivity> saver = openSaver(id);

		saver.get().findViewById(R.id.video_saver_delete_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button keeps both the folder and the screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(0);
		assertTrue(folder.isDirectory());
		assertFalse(saver.get().isFinishing());

		saver.get().findViewById(R.id.video_saver_delete_button).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertTrue(saver.get().isFinishing());
		saver.pause();
		// The folder is checked only after the screen has been paused.
		assertFalse(folder.exists());
		Cursor cursor = query(id);
		// The row is gone from the provider as well.
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	@Test
	public void backOpensTheLibrary() {
		ActivityController<VideoSaverActivity> saver = openSaver(insertClip());
		// Back starts the library rather than only closing the saver.
		saver.get().onBackPressed();
		assertEquals(LibraryActivity.class.getName(),
				shadowOf(saver.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Portrait frame size, the preview frame's sides swapped.
	 */
	private static final int FRAME_PORTRAIT_WIDTH = Host.FRAME_HEIGHT;
	private static final int FRAME_PORTRAIT_HEIGHT = Host.FRAME_WIDTH;

	/** A clip as the recorder leaves it: a frames folder and a row with no title yet. */
	private int insertClip() {
		// One empty frame file in "Video 007" and a row with no title, type or rating, so the
		// saver's defaults apply.
		File folder = new File(FileManager.getVideoDir(), "Video 007");
		folder.mkdirs();
		try {
			new File(folder, "0000.jpg").createNewFile();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		ContentValues values = new ContentValues();
		values.put("file_path", folder.getAbsolutePath());
		values.put("creating_date", System.currentTimeMillis());
		values.put("analyzed", 0);
		values.put("record_len", 3);
		values.put("fps", 10);
		return Host.insertVideo(values);
	}

	private ActivityController<VideoSaverActivity> openSaver(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSaverActivity.class);
		// Passed under the saver's own constant, whereas recordClip reads "video_info_id" from the
		// intent the recorder started.
		intent.putExtra(VideoSaverActivity.EXTRA_VIDEO_INFO_ID, id);
		return Robolectric.buildActivity(VideoSaverActivity.class, intent).setup();
	}

	private Cursor query(int id) {
		return resolver.query(DbContentDescriptor.getTableURI("video_info"), null, "_id=?",
				new String[] { Integer.toString(id) }, null);
	}

}
