/*
 * Fills the provider with four clips, each with a real folder under the video directory, then
 * opens the library and checks it through its list. It covers which titles each segment shows and
 * in what order, what a row shows, which screen a tap, edit or share opens, and how delete mode
 * removes checked rows along with their folders and edited file. Rows are read by having the
 * list's shadow lay out its children. Every titles call also checks that as many rows are shown as
 * the adapter's cursor holds. Clicks idle the looper, so work they post is done before the next
 * check.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldalio.scoutcam.activity.LibraryActivity;
import com.caldalio.scoutcam.activity.SharingActivity;
import com.caldalio.scoutcam.activity.VideoAnalyzerFragmentActivity;
import com.caldalio.scoutcam.activity.VideoInfoActivity;
import com.caldalio.scoutcam.activity.VideoPlayerActivity;
import com.caldalio.scoutcam.activity.VideoRecorderActivity;
import com.caldalio.scoutcam.activity.VideoSaverActivity;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.utils.DateUtils;
import com.caldalio.scoutcam.utils.FileManager;

import host.HostTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's rows, segments, taps and delete mode, and the record panel.
 */
@RunWith(HostTestRunner.class)
public class LibraryTest {

	/**
	 * Ids of the four fixture rows. Creation dates 1000 to 4000 fix the date order, ratings 2, 5,
	 * 4 and 3 are all different, and only analysed is marked analysed.
	 */
	private int oldGame;
	private int practice;
	private int newGame;
	private int analysed;
	private ActivityController<LibraryActivity> library;
	private ListView list;
	/**
	 * The analysed row's edited file; the delete test creates it to check that it is removed too.
	 */
	private File editedVideo;

	@Before
	public void fillLibrary() {
		Host.startDevice();
		oldGame = insert("Old game", "G", 2, 1000, 0);
		practice = insert("Practice", "P", 5, 2000, 0);
		newGame = insert("New game", "G", 4, 3000, 0);
		analysed = insert("Analysed", "P", 3, 4000, 1);
		// Named after the clip, with .mp4 appended, beside the clip folders in the video
		// directory.
		editedVideo = new File(folder("Analysed") + ".mp4");
		ContentValues edited = new ContentValues();
		edited.put("edited_path", editedVideo.getAbsolutePath());
		// Set by a separate update because insert only fills the shared columns.
		RuntimeEnvironment.getApplication().getContentResolver().update(
				DbContentDescriptor.getTableURI("video_info"), edited, "_id=?", new String[] { "" + analysed });
		library = Robolectric.buildActivity(LibraryActivity.class).setup();
		list = (ListView) library.get().findViewById(R.id.library_video_list);
	}

	@Test
	public void tapOpensAnalyserForOriginalAndPlayerForAnalysed() {
		// Default order is newest creation date first: 4000, 3000, 2000, 1000.
		assertEquals(Arrays.asList("Analysed", "New game", "Practice", "Old game"), titles());
		assertTrue(((RadioButton) library.get().findViewById(R.id.library)).isChecked());

		// Row 0 is the analysed clip, the only one whose analysed mark shows.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.library_analyzed_checkbox).getVisibility());
		View row = row(1);
		assertEquals(View.GONE, row.findViewById(R.id.library_analyzed_checkbox).getVisibility());
		assertEquals(DateUtils.getDateFromMillis(3000),
				((TextView) row.findViewById(R.id.library_creating_date_text)).getText().toString());
		// Row 1 is New game, type G with rating 4, so the game icon and four visible stars are
		// expected.
		assertEquals(R.drawable.library_gameicon, imageOf(row, R.id.library_video_type_button));
		assertEquals(R.drawable.library_thumbnail, imageOf(row, R.id.library_video_preview_image));
		ViewGroup stars = (ViewGroup) row.findViewById(R.id.library_video_rating);
		int shown = 0;
		for (int i = 0; i < stars.getChildCount(); i++) {
			shown += stars.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(4, shown);

		// Tapping an unanalysed row opens the analyser with that row's id; the analysed row opens
		// the player instead.
		list.performItemClick(row(1), 1, list.getItemIdAtPosition(1));
		Intent analyser = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(VideoAnalyzerFragmentActivity.class.getName(), analyser.getComponent().getClassName());
		assertEquals(newGame, analyser.getIntExtra("video_id", -1));

		list.performItemClick(row(0), 0, list.getItemIdAtPosition(0));
		Intent player = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(analysed, player.getIntExtra("video_id", -1));
	}

	@Test
	public void segmentsFilterAndOrderRows() {
		click(R.id.library_segment_original);
		// Original drops the analysed row and keeps the date order.
		assertEquals(Arrays.asList("New game", "Practice", "Old game"), titles());
		click(R.id.library_segment_analyzed);
		assertEquals(Arrays.asList("Analysed"), titles());
		// Resets the analysed filter before the type segments, so they see all four rows.
		click(R.id.library_segment_all);
		click(R.id.library_segment_game);
		assertEquals(Arrays.asList("New game", "Old game"), titles());
		click(R.id.library_segment_practice);
		assertEquals(Arrays.asList("Analysed", "Practice"), titles());
		click(R.id.library_segment_rating);
		// Rating order, highest first: 5, 4, 3, 2.
		assertEquals(Arrays.asList("Practice", "New game", "Analysed", "Old game"), titles());
		click(R.id.library_segment_original);
		// Original still applies while rating order is chosen, so the filter and the ordering
		// combine.
		assertEquals(Arrays.asList("Practice", "New game", "Old game"), titles());
	}

	@Test
	public void editAndShareOpenTheirScreensWithTheRowsId() {
		// In date order row 2 is Practice and row 3 is Old game.
		row(2).findViewById(R.id.library_edit_button).performClick();
		Intent saver = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(VideoSaverActivity.class.getName(), saver.getComponent().getClassName());
		// The saver gets its id under "video_info_id", and the sharing screen under its own
		// constant.
		assertEquals(practice, saver.getIntExtra("video_info_id", -1));

		row(3).findViewById(R.id.library_share_button).performClick();
		Intent sharing = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
		assertEquals(oldGame, sharing.getIntExtra(SharingActivity.EXTRA_VIDEO_ID, -1));
	}

	@Test
	public void deleteModeRemovesCheckedRowsAndFolders() throws Exception {
		// Created now so that its removal can be checked; the clip folders already exist from
		// insert.
		editedVideo.createNewFile();
		click(R.id.library_delete_button);
		assertEquals(View.VISIBLE, library.get().findViewById(R.id.library_bottom_bar).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.library_video_delete_checkbox).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.library_video_edit_layout).getVisibility());

		click(R.id.library_bottom_delete_button);
		// With nothing checked the delete button only shows a toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_videos_message),
				ShadowToast.getTextOfLatestToast());

		((CheckBox) row(0).findViewById(R.id.library_video_delete_checkbox)).performClick();
		((CheckBox) row(3).findViewById(R.id.library_video_delete_checkbox)).performClick();
		click(R.id.library_bottom_delete_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(0);
		assertEquals(4, titles().size());

		click(R.id.library_bottom_delete_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion may finish after the click returns, so the test polls until the list
		// shrinks.
		Host.idleUntil("the deletion", () -> titles().size() == 2);
		assertEquals(Arrays.asList("New game", "Practice"), titles());
		// The checked rows were 0 (Analysed) and 3 (Old game). Their folders and the edited file
		// go, while unchecked Practice keeps its folder.
		assertFalse(folder("Analysed").exists());
		assertFalse(editedVideo.exists());
		assertFalse(folder("Old game").exists());
		assertTrue(folder("Practice").isDirectory());

		click(R.id.library_done_button);
		assertEquals(View.GONE, library.get().findViewById(R.id.library_bottom_bar).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.library_video_edit_layout).getVisibility());
	}

	@Test
	public void recordPanelOpensInfoRecorderAndLibrary() {
		click(R.id.recorder_button);
		assertEquals(VideoRecorderActivity.class.getName(),
				shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());

		click(R.id.info);
		assertEquals(VideoInfoActivity.class.getName(),
				shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
		// Switching to info finishes the library screen.
		assertTrue(library.get().isFinishing());

		// The recorder needs the camera feature declared before it is built.
		Host.declareCamera();
		VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
		recorder.findViewById(R.id.video_recorder_library_btn).performClick();
		assertEquals(LibraryActivity.class.getName(),
				shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
		recorder.findViewById(R.id.video_recorder_info_btn).performClick();
		assertEquals(VideoInfoActivity.class.getName(),
				shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
	}

	private int insert(String title, String type, int rating, long date, int analyzed) {
		File folder = folder(title);
		folder.mkdirs();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("type", type);
		values.put("rating", rating);
		values.put("creating_date", date);
		values.put("analyzed", analyzed);
		values.put("file_path", folder.getAbsolutePath());
		values.put("fps", 10);
		values.put("record_len", 3);
		return Host.insertVideo(values);
	}

	private static int imageOf(View row, int id) {
		// The drawable's shadow records which resource it was made from.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static File folder(String title) {
		return new File(FileManager.getVideoDir(), title);
	}

	private void click(int id) {
		library.get().findViewById(id).performClick();
		// Lets work posted by the click, such as a list reload, run before the next check.
		Host.idle(0);
	}

	/** The row the list shows at the position. */
	private View row(int position) {
		// Lays out the adapter's rows as children, so the child index equals the position while
		// all rows fit.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		Cursor cursor = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.library_title_text)).getText().toString());
		}
		// Fails if any cursor row was not laid out as a child.
		assertEquals(cursor.getCount(), titles.size());
		return titles;
	}
}
