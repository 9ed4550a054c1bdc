/*
 * Backs a cursor list with a query rebuilt from the two segmented controls, each time either
 * control changes and each time the fragment resumes. A row tap reads the ANALYZED and TITLE
 * columns from the adapter's cursor and opens the matching screen through the activity mediator.
 * Delete mode is one visibility state shared by the adapter and three views. The confirmed delete
 * runs the adapter's deletion on a background thread and then queries again. The cursor is
 * released in onDestroyView.
 */
package com.caldalio.scoutcam.activity.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.activity.BaseActivity;
import com.caldalio.scoutcam.adapter.LibraryAdapter;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos of video_info, filtered and ordered by the two segmented controls. A tap opens
 * the player for an analysed video and the analyser for any other; delete mode removes the checked
 * videos.
 */
public class LibraryFragment extends Fragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	private LibraryAdapter adapter;
	private SegmentedRadioGroup firstSegment;
	private SegmentedRadioGroup secondSegment;
	private View deleteButton;
	private View doneButton;
	private View bottomBar;
	/**
	 * Read in onCreateView and setDeletingState, so setSimpleFragmentStyle must come before the
	 * view is created.
	 */
	private boolean simpleFragmentStyle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library_fragment, container, false);

		firstSegment = (SegmentedRadioGroup) view.findViewById(R.id.library_segmented_control_first);
		secondSegment = (SegmentedRadioGroup) view.findViewById(R.id.library_segmented_control_second);
		firstSegment.setOnCheckedChangeListener(this);
		secondSegment.setOnCheckedChangeListener(this);

		deleteButton = view.findViewById(R.id.library_delete_button);
		doneButton = view.findViewById(R.id.library_done_button);
		bottomBar = view.findViewById(R.id.library_bottom_bar);
		deleteButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		view.findViewById(R.id.library_bottom_delete_button).setOnClickListener(this);

		// The rows are queried in onResume, so they are fresh each time the screen returns.
		adapter = new LibraryAdapter(getActivity(), null);
		adapter.setSimpleView(simpleFragmentStyle);
		ListView videoList = (ListView) view.findViewById(R.id.library_video_list);
		videoList.setAdapter(adapter);
		videoList.setOnItemClickListener(this);

		// In the simple pane the filter controls are hidden, so both groups keep their initial
		// checked button.
		if (simpleFragmentStyle) {
			view.findViewById(R.id.library_top_bar).setVisibility(View.GONE);
			view.findViewById(R.id.library_sort_section).setVisibility(View.GONE);
		}
		// Starts out of delete mode, so the adapter and the three views agree from the first
		// layout.
		setDeletingState(false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		requery();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor(null) closes the current cursor, so it is not left open once the list is
		// gone.
		adapter.changeCursor(null);
	}

	/**
	 * The landscape pane beside the analyser: rows without edit and share buttons, and no bars.
	 */
	public void setSimpleFragmentStyle() {
		simpleFragmentStyle = true;
	}

	private void requery() {
		// CursorAdapter.changeCursor closes the previous cursor, so a requery does not leak one.
		adapter.changeCursor(queryVideos());
	}

	/**
	 * First segment: all, original or analysed videos. Second segment: newest first, game or
	 * practice videos only (newest first), or highest rating first.
	 */
	private Cursor queryVideos() {
		// Each condition's "?" is added together with its argument, so the two lists stay in the
		// same order.
		List<String> conditions = new ArrayList<String>();
		List<String> args = new ArrayList<String>();

		// Any other checked id, such as the "all" segment or -1 when nothing is checked, adds no
		// condition.
		int first = firstSegment.getCheckedRadioButtonId();
		if (first == R.id.library_segment_original) {
			conditions.add(VideoInfoTable.Cols.ANALYZED + " = ?");
			args.add(Integer.toString(VideoInfoTable.ORIGINAL_TYPE));
		} else if (first == R.id.library_segment_analyzed) {
			conditions.add(VideoInfoTable.Cols.ANALYZED + " = ?");
			args.add(Integer.toString(VideoInfoTable.ANALYZED_TYPE));
		}

		int second = secondSegment.getCheckedRadioButtonId();
		if (second == R.id.library_segment_game) {
			conditions.add(VideoInfoTable.Cols.TYPE + " = ?");
			args.add(VideoInfoTable.GAME_TYPE);
		} else if (second == R.id.library_segment_practice) {
			conditions.add(VideoInfoTable.Cols.TYPE + " = ?");
			args.add(VideoInfoTable.PRACTICE_TYPE);
		}
		// Only the rating segment sorts by rating; game and practice filter and still sort by
		// date.
		String order = (second == R.id.library_segment_rating ? VideoInfoTable.Cols.RATING
				: VideoInfoTable.Cols.CREATING_DATE) + " DESC";

		// With no conditions the selection is null and the args array is empty. With original and
		// game checked it becomes "ANALYZED = ? AND TYPE = ?" with ORIGINAL_TYPE and GAME_TYPE in
		// that order.
		return getActivity().getContentResolver().query(
				DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME), null,
				conditions.isEmpty() ? null : TextUtils.join(" AND ", conditions),
				args.toArray(new String[args.size()]), order);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A change in either group rebuilds the whole query from both groups.
		requery();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cursor is moved to the tapped position before its columns are read, and id is that
		// row's id from the adapter.
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		// Any ANALYZED value other than ANALYZED_TYPE opens the analyser.
		boolean analyzed = cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.ANALYZED)) == VideoInfoTable.ANALYZED_TYPE;
		BaseActivity activity = (BaseActivity) getActivity();
		if (analyzed) {
			activity.getActivityMediator().showVideoPlayerActivity((int) id);
		} else {
			String title = cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.TITLE));
			activity.getActivityMediator().showVideoAnalyzerActivity((int) id, title);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.library_delete_button:
			setDeletingState(true);
			break;
		case R.id.library_done_button:
			setDeletingState(false);
			break;
		case R.id.library_bottom_delete_button:
			deleteSelectedVideos();
			break;
		}
	}

	/**
	 * Delete mode shows the rows' checkboxes, the bottom bar and the done button in place of the
	 * delete button.
	 */
	private void setDeletingState(boolean deleting) {
		adapter.setDeletingState(deleting);
		adapter.notifyDataSetChanged();
		// In the simple pane the delete button stays hidden in both states.
		deleteButton.setVisibility(deleting || simpleFragmentStyle ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(deleting ? View.VISIBLE : View.GONE);
		bottomBar.setVisibility(deleting ? View.VISIBLE : View.GONE);
	}

	private void deleteSelectedVideos() {
		// With nothing checked, a toast is shown and no dialog opens.
		if (!adapter.isVideoSelected()) {
			Toast.makeText(getActivity(), R.string.select_videos_message, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(R.string.delete_videos_message);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteTask().execute();
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, null);
		alertDialog.create().show();
	}

	/**
	 * Removes the rows and files off the UI thread behind a progress dialog.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.delete_video_progress_msg));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the adapter deletes the rows and files of the checked
			// videos.
			adapter.deleteSelectedVideo();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// The list is queried again, but delete mode stays on until Done is tapped.
			requery();
		}
	}
}
