/*
 * Shows an editor for one stored video's title, rating, type and comment. It reads the row whose
 * id arrives as an intent extra and writes the edited values back through the content resolver.
 * onCreate binds the views, then fillFields copies the row into them. onPause calls
 * saveVideoInfoInDb, so leaving by Done, by back or by any other pause stores the edits. The type
 * buttons map to table values by their position in the shared types list, and the delete dialog
 * removes the video's file path from disk and then its row before finishing.
 */
package com.caldalio.scoutcam.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.utils.CameraManager;
import com.caldalio.scoutcam.utils.FileManager;
import com.caldalio.scoutcam.view.SegmentedRadioGroup;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity for saving video clips.
 */

public class VideoSaverActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Used when the stored rating is 0, so an unrated video opens with one star.
	 */
	private static final int DEFAULT_RATING = 1;
	/**
	 * Intent extra key carrying the database id of the video to edit.
	 */
	public static final String EXTRA_VIDEO_INFO_ID = "video_info_id";

	private CameraManager camManager;
	// Values constants for database
	private static ArrayList<String> types = new ArrayList<String>();

	// Fields
	private RatingBar rateBar;
	private EditText commentField;
	private SegmentedRadioGroup typeChecker;
	private EditText titleField;

	/**
	 * Stays -1 when the intent has no extras, which makes both fillFields and the update in
	 * saveVideoInfoInDb do nothing.
	 */
	private int videoId = NO_VIDEO_ID;
	private static final int NO_VIDEO_ID = -1;

	static {
		// Order here fixes the mapping between radio button position and stored type: child 0 is
		// the game type and child 1 is the practice type, and fillFields and saveVideoInfoInDb
		// both rely on it.
		types.add(VideoInfoTable.GAME_TYPE);
		types.add(VideoInfoTable.PRACTICE_TYPE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_video);
		initViews();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so extras without this key give id
			// 0, not NO_VIDEO_ID.
			videoId = extras.getInt(EXTRA_VIDEO_INFO_ID);
		}
		// Must run after initViews, since it writes into the view fields that initViews assigns.
		fillFields();
	}

	// Save info when the activity is paused.
	@Override
	protected void onPause() {
		// Saving before super.onPause stores the edits each time the activity leaves the
		// foreground, including after Done calls finish.
		saveVideoInfoInDb();
		super.onPause();
	}

	/** Inits views and adds listeners. */
	private void initViews() {
		titleField = (EditText) findViewById(R.id.video_saver_title_input);
		typeChecker = (SegmentedRadioGroup) findViewById(R.id.video_saver_segment_img);
		rateBar = (RatingBar) findViewById(R.id.video_saver_rating_bar);
		commentField = (EditText) findViewById(R.id.video_saver_comment_input);
		findViewById(R.id.video_saver_done).setOnClickListener(this);
		findViewById(R.id.video_saver_delete_button)
				.setOnClickListener(this);
		camManager = CameraManager.getInstance(this, null);
		// Needs typeChecker, which is assigned just above.
		setUpRadioGroup();
	}

	/** Fills fields with video info from database */
	private void fillFields() {
		if (videoId != NO_VIDEO_ID) {
			Cursor cursor = this.getContentResolver().query(
					DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME),
					null, VideoInfoTable.Cols.ID + "=?",
					new String[] { Integer.toString(videoId) }, null);

			cursor.moveToFirst();
			int rating = cursor.getInt(cursor
					.getColumnIndex(VideoInfoTable.Cols.RATING));

			if (rating == 0)
				rating = DEFAULT_RATING;
			rateBar.setRating(rating);
			String comment = cursor.getString(cursor
					.getColumnIndex(VideoInfoTable.Cols.COMMENT));
			commentField.setText(comment);

            //set title
            String title = cursor.getString(cursor
                    .getColumnIndex(VideoInfoTable.Cols.TITLE));

            // With no stored title, the file name from the stored path is shown only as a hint.
            // saveVideoInfoInDb later stores that hint as the title if the field is still empty.
            if(title == null){
                //if there is no title saved set title default one (file name hint)
                String filePath = cursor.getString(cursor
                        .getColumnIndex(VideoInfoTable.Cols.FILE_PATH));
                File file = new File(filePath);
                titleField.setHint(file.getName());
            }
            else{
                titleField.setText(title);
            }

			String type = cursor.getString(cursor
					.getColumnIndex(VideoInfoTable.Cols.TYPE));
			// The stored type string is turned back into a button by its index in types.
			if (type != null) {
				((RadioButton) typeChecker.getChildAt(types.indexOf(type)))
						.setChecked(true);
			}
			cursor.close();
		}
	}

	/** Sets up backgrounds of the type buttons. */
	@SuppressWarnings("deprecation")
	private void setUpRadioGroup() {
		// Backgrounds are set by position only when the group has exactly two buttons, matching
		// the two entries of types.
		if (typeChecker.getButtonsCount() == 2) {
			typeChecker.getChildAt(0).setBackgroundResource(
					R.drawable.video_saver_game_btn);
			typeChecker.getChildAt(1).setBackgroundResource(
					R.drawable.video_saver_practice);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.video_saver_delete_button:
			deleteVideoDialog();
			break;

		case R.id.video_saver_done:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling has finished this activity, and opens the library
		// screen through the mediator.
		getActivityMediator().showLibraryActivity();
	}

	/**
	 * Saves info about title, rating, type and comment of video in the data
	 * base.
	 */
	private void saveVideoInfoInDb() {
		ContentValues values = new ContentValues();

        String videoTitle = titleField.getText().toString();
        CharSequence videoTextHint = titleField.getHint();
        // An empty title falls back to the hint, so a video that was never named gets its file
        // name stored as its title.
        if("".equals(videoTitle) && videoTextHint != null) {
            videoTitle = videoTextHint.toString();
        }

		values.put(VideoInfoTable.Cols.TITLE, videoTitle);
		// The bar's float rating is truncated to an int, so 3.5 stars is stored as 3.
		values.put(VideoInfoTable.Cols.RATING, (int) rateBar
				.getRating());
		String comment = commentField.getText().toString();
		values.put(VideoInfoTable.Cols.COMMENT, comment);
		// The checked button's view id is turned into its child index, which then selects the type
		// string from types.
		int checkedViewId = typeChecker.getCheckedRadioButtonId();
		View checkedView = typeChecker.findViewById(checkedViewId);
		int videoTypeId = typeChecker.indexOfChild(checkedView);
		values.put(VideoInfoTable.Cols.TYPE, types.get(videoTypeId));

		// Only an existing row is updated; no row is ever inserted here.
		if (videoId != NO_VIDEO_ID)
			getContentResolver().update(
					DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME),
					values, VideoInfoTable.Cols.ID + "=?",
					new String[] { Integer.toString(videoId) });
	}

	/** Creates and shows delete video dialog. */
	private void deleteVideoDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage(getString(R.string.delete_videos_message));
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The same id selection serves both the lookup of the file path and the
						// row delete.
						String selection = VideoInfoTable.Cols.ID + " = ?";

						final Cursor cursor = getContentResolver().query(
								DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME),
								null, selection,
								new String[] { Integer.toString(videoId) }, null);

						// If no row matches, no file is deleted, but the row delete below still
						// runs.
						if (cursor.moveToFirst()) {
							final String videoFilePath = cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.FILE_PATH));
							 File videoFile = new File(videoFilePath);
							 FileManager.deleteDir(videoFile);
						}
						cursor.close();

						getContentResolver().delete(
								DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME),
								selection, new String[] { Integer.toString(videoId) });

						// finish leads to onPause, whose update then matches no row because the
						// row is already gone.
						finish();
					}
				});

		// With a null listener, Cancel only closes the dialog.
		alertDialog.setNegativeButton(android.R.string.cancel, null);
		AlertDialog alert = alertDialog.create();
		alert.show();
	}
}
