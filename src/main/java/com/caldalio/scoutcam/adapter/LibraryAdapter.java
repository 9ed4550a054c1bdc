/*
 * Binds rows of the video table to library list items and handles their edit, share and delete
 * selection. newView inflates an item and caches its child views in a ViewHolder, and bindView
 * fills them from the cursor's current row. The edit and share buttons carry the video id as their
 * tag, which onClick passes to the activity mediator. In deleting state, each row shows a checkbox
 * tagged with its cursor position. The checkbox listener turns that position back into a video id
 * and keeps it in selectedVideoIdList, which deleteSelectedVideo later consumes.
 */
package com.caldalio.scoutcam.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.activity.BaseActivity;
import com.caldalio.scoutcam.db.DBTools;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.mediator.ActivityMediator;
import com.caldalio.scoutcam.utils.DateUtils;
import com.caldalio.scoutcam.utils.FileManager;
import com.caldalio.scoutcam.view.LibraryRatingBar;

import java.io.File;
import java.util.LinkedList;

public class LibraryAdapter extends CursorAdapter implements View.OnClickListener {

    /**
     * Value of the ANALYZED column that marks a video as edited; any other value hides the
     * analyzed mark.
     */
    private static final int EDITED_VIDEO = 1;

    private final Context context;

    private ActivityMediator activityMediator;

    private boolean mSimpleView;

    private boolean deletingState;

    /**
     * Ids of the videos checked for deletion. The list is kept by id rather than by view, so
     * selections survive when list items are recycled.
     */
    private LinkedList<Integer> selectedVideoIdList;

    private ContentResolver contentResolver;

    public LibraryAdapter(final Context context, Cursor cu) {

        super(context, cu);

        this.context = context;

        // The context must be a BaseActivity, because the mediator is taken from it.
        activityMediator = ((BaseActivity) context).getActivityMediator();

        selectedVideoIdList = new LinkedList<Integer>();

        contentResolver = context.getContentResolver();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.library_list_item, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.creatingDateText = (TextView) v.findViewById(R.id.library_creating_date_text);
        holder.videoTypeImage = (ImageView) v.findViewById(R.id.library_video_type_button);
        holder.rating = (LibraryRatingBar) v.findViewById(R.id.library_video_rating);
        holder.libraryListItemLayout = (LinearLayout) v.findViewById(R.id.library_list_item_layout);
        holder.titleText = (TextView) v.findViewById(R.id.library_title_text);
        holder.videoDeleteCheckbox = (CheckBox) v.findViewById(R.id.library_video_delete_checkbox);
        holder.editButton = (ImageView) v.findViewById(R.id.library_edit_button);
        holder.shareButton = (ImageView) v.findViewById(R.id.library_share_button);
        holder.previewImage = (ImageView) v.findViewById(R.id.library_video_preview_image);
        holder.analyzedCheckbox = (ImageView) v.findViewById(R.id.library_analyzed_checkbox);

        // The adapter itself is the click listener. The buttons are told apart by view id, and the
        // video comes from the tag that bindView sets.
        holder.editButton.setOnClickListener(this);
        holder.shareButton.setOnClickListener(this);

        // Read only when an item is inflated, so setSimpleView must be called before the list
        // creates its views.
        if(mSimpleView) {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.shareButton.setVisibility(View.INVISIBLE);
        }

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        // The image file is decoded on every bind, including when a recycled view is reused.
        String previewPath = cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.PREVIEW_PATH));
        setPreviewImage(holder.previewImage, previewPath);

        long creatingDateMillis = cursor.getLong(cursor.getColumnIndex(VideoInfoTable.Cols.CREATING_DATE));
        final String creatingDateString = DateUtils.getDateFromMillis(creatingDateMillis);
        holder.creatingDateText.setText(creatingDateString);

        final String videoType = cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.TYPE));

        int typeDrawableId;

        if(VideoInfoTable.GAME_TYPE.equals(videoType)) {
            typeDrawableId = R.drawable.library_gameicon;
        }
        else {
            typeDrawableId = R.drawable.library_practiceicon;
        }

        holder.videoTypeImage.setImageResource(typeDrawableId);

        final int rating = cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.RATING));
        holder.rating.setStarNumber(rating);

        final boolean analyzed = cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.ANALYZED)) == EDITED_VIDEO;
        holder.analyzedCheckbox.setVisibility(analyzed ? View.VISIBLE : View.GONE);

        int videoInfoId = cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.ID));

        // The tag is replaced on every bind, so a recycled button always points at the row it
        // currently shows.
        holder.editButton.setTag(videoInfoId);
        holder.shareButton.setTag(videoInfoId);

        String title = cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.TITLE));
        holder.titleText.setText(title);

        View v = view.findViewById(R.id.library_video_edit_layout);
        // Deleting state swaps the edit controls for the checkbox. A change made through
        // setDeletingState only appears when views are bound again.
        v.setVisibility(deletingState ? View.GONE : View.VISIBLE);
        holder.videoDeleteCheckbox.setVisibility(deletingState ? View.VISIBLE : View.GONE);

        v = view.findViewById(R.id.library_video_delete_checkbox);
        // Stores the cursor position, not the id. The checkbox listener moves the cursor to this
        // position to read the id of the row.
        v.setTag(cursor.getPosition());

        // Restores the checked state from the id list, because a recycled checkbox may still show
        // the state of another row.
        restoreDeleteCheckbox(holder.videoDeleteCheckbox, selectedVideoIdList.contains(videoInfoId));
    }

    public void setDeletingState(boolean state) {
        deletingState = state;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.library_edit_button) {
            Object videoId = view.getTag();
            // The tag is unboxed from the Integer that bindView stored.
            activityMediator.showVideoSavingScreen((Integer)(videoId));
        }
        else if (id == R.id.library_share_button) {
            Object videoId = view.getTag();
            activityMediator.showVideoSharingActivity((Integer)videoId);
        }
    }

    public void deleteSelectedVideo() {

        String where = VideoInfoTable.Cols.ID + " = ?";

        for(int videoId : selectedVideoIdList) {

            // Loaded before the row is deleted, because the file paths come from that record.
            Video video = DBTools.getVideoById(videoId, contentResolver);

            contentResolver.delete(DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME), where, new String[]{Integer.toString(videoId)});

            // Removes the directory of the recorded video, and the edited video's directory when
            // one is set.
            FileManager.deleteDir(new File(video.getFilePath()));
            if(video.getEditedVideo() != null) {
                FileManager.deleteDir(new File(video.getEditedVideo()));
            }
        }

        // Cleared after all deletions, so isVideoSelected reports false until new boxes are
        // checked.
        selectedVideoIdList.clear();
    }

    public boolean isVideoSelected() {
        return !selectedVideoIdList.isEmpty();
    }

    private void restoreDeleteCheckbox(CheckBox checkBox, boolean toCheck) {

        // The listener is detached before setChecked. Otherwise restoring the state would fire it
        // and add or remove an id without any user action.
        checkBox.setOnCheckedChangeListener(null);

        checkBox.setChecked(toCheck);

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                Integer checkedPosition = (Integer) compoundButton.getTag();
                int videoId = -1;

                Cursor cu = getCursor();

                // If the position cannot be reached, the id stays -1, and -1 is what gets added or
                // removed.
                if (cu.moveToPosition(checkedPosition)) {
                    videoId = cu.getInt(cu.getColumnIndex(VideoInfoTable.Cols.ID));
                }

                if(isChecked) {
                    selectedVideoIdList.add(videoId);
                }
                else {
                    // The id is boxed so that remove(Object) deletes the value itself, not the
                    // element at that index.
                    selectedVideoIdList.remove(Integer.valueOf(videoId));
                }
            }
        });
    }

    /**
     * Sets the preview image from its file, or the default thumbnail when no path is given.
     */
    private void setPreviewImage(ImageView previewImage, String imageFilePath) {

        // A null or empty path shows the default thumbnail.
        if(imageFilePath == null || "".equals(imageFilePath)) {
            previewImage.setImageResource(R.drawable.library_thumbnail);
        }
        else {
            Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
            previewImage.setImageBitmap(bmp);
        }
    }

    public void setSimpleView(boolean simpleView) {
        mSimpleView = simpleView;
    }

    /**
     * Caches the child views of one list item, so bindView does not look them up again.
     */
    static class ViewHolder {

        TextView creatingDateText;
        ImageView videoTypeImage;
        LibraryRatingBar rating;
        LinearLayout libraryListItemLayout;
        TextView titleText;
        CheckBox videoDeleteCheckbox;
        ImageView editButton;
        ImageView shareButton;
        ImageView previewImage;
        ImageView analyzedCheckbox;
    }
}
