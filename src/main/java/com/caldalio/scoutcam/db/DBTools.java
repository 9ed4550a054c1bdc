/*
 * Reads one row of the video table through a content resolver and copies its columns into a Video
 * object, or throws when no row has the given id.
 */
package com.caldalio.scoutcam.db;

import android.content.ContentResolver;
import android.database.Cursor;

import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;

public class DBTools {

	/**
	 * The id is passed as a bound argument to an "_id=?" selection, so it is never spliced into
	 * the SQL. Only the first matching row is read, and the cursor is closed on both the found and
	 * the not-found paths before returning or throwing.
	 */
	public static Video getVideoById(long videoId, ContentResolver contentResolver) {
		Cursor cursor = contentResolver.query(DbContentDescriptor.getTableURI(VideoInfoTable.TABLE_NAME), null,
				VideoInfoTable.Cols.ID + "=?", new String[] { Long.toString(videoId) }, null);
		
		cursor.moveToFirst();

		if (cursor.moveToFirst()) {
			Video video = new Video();
			// Columns are found by name, which works because the query's null projection returns
			// every column. The creation date, analyzed flag, analyzing time and YouTube URL
			// columns are not copied.
			video.setRating(cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.RATING)));
			video.setComment(cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.COMMENT)));
			video.setTitle(cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.TITLE)));
			video.setFilePath(cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.FILE_PATH)));
			video.setFps(cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.VIDEO_FPS)));
			video.setLength(cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.RECORD_LENGTH)));
			video.setType(cursor.getInt(cursor.getColumnIndex(VideoInfoTable.Cols.TYPE)));
			video.setThumbnailPath(cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.PREVIEW_PATH)));
			video.setEditedVideo(cursor.getString(cursor.getColumnIndex(VideoInfoTable.Cols.EDITED_FILE_PATH)));
			
			cursor.close();

			return video;
		}

		cursor.close();
		throw new IllegalArgumentException("Invalid video id " + videoId);
	}
}
