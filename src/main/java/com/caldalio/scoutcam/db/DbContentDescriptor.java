package com.caldalio.scoutcam.db;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DbContentDescriptor {

	public final static String AUTHORITY = "com.perfomancehq.scoutcam.db.ScoutDbContentProvider";

	public final static Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Each type fragment starts with a space, and all but the END variants end with a comma.
	 * Concatenating a column name with its fragment, in order, therefore yields a column list. For
	 * example, "title" + TEXT_TYPE gives "title TEXT,". The last column must use an END fragment
	 * so the list has no trailing comma.
	 */
	public final static String PRIMARY_KEY_TYPE = " INTEGER PRIMARY KEY AUTOINCREMENT,";

	public final static String TEXT_TYPE = " TEXT,";

	public final static String TEXT_END_TYPE = " TEXT";

	public final static String INTEGER_TYPE = " INTEGER,";

	public final static String INTEGER_END_TYPE = " INTEGER";
	
	public final static String REAL_TYPE = " REAL, ";
	
	public final static String REAL_END_TYPE = " REAL";
	
	public final static String REFERENCE = " INTEGER  REFERENCES ";

	/**
	 * The table path matches with code VideoInfoTable.PATH_TOKEN (100). Any other URI yields
	 * UriMatcher.NO_MATCH.
	 */
	public static final UriMatcher URI_MATCHER = buildUriMatcher();

	public static final HashMap<Integer, String> dataMap = new HashMap<Integer, String>();

	/**
	 * Insertion order is kept, so tables are created in the order they are registered below.
	 */
	public static final LinkedHashMap<String, LinkedHashMap<String, String>> tableColumnsInfo = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	static {
		dataMap.put(VideoInfoTable.PATH_TOKEN, VideoInfoTable.TABLE_NAME);

		tableColumnsInfo.put(VideoInfoTable.TABLE_NAME, VideoInfoTable.colsMap);
	}

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, VideoInfoTable.TABLE_NAME, VideoInfoTable.PATH_TOKEN);

		return matcher;
	}

	public static Uri getTableURI(String tableName) {
		return BASE_URI.buildUpon().appendPath(tableName).build();
	}

	public static class VideoInfoTable {
		public static final int ORIGINAL_TYPE = 0;

		public static final int ANALYZED_TYPE = 1;

		public static final String TABLE_NAME = "video_info";

		public static final int PATH_TOKEN = 100;

		/**
		 * Column name to type fragment, filled by the static block below. Its insertion order is
		 * the column order in the generated CREATE TABLE.
		 */
		public static LinkedHashMap<String, String> colsMap = new LinkedHashMap<String, String>();

		public static final String GAME_TYPE = "G";

		public static final String PRACTICE_TYPE = "P";

		public static class Cols {
			public final static String ID= "_id";

			public final static String TITLE = "title";

			public final static String FILE_PATH = "file_path";

			public final static String CREATING_DATE = "creating_date";

			public final static String TYPE = "type";

			public final static String COMMENT = "comment";

			public final static String RATING = "rating";
			
			public final static String PREVIEW_PATH = "preview_path";
			
			public final static String ANALYZED = "analyzed";
			
			public final static String ANALYZING_TIME= "analyzing_time";
			
			public final static String RECORD_LENGTH = "record_len";
			
			public final static String VIDEO_FPS = "fps";
			
			public final static String YOUTUBE_URL = "youtube_url";
			
			public final static String EDITED_FILE_PATH = "edited_path";
		}

		static {
			// ID comes first as the autoincrement key. EDITED_FILE_PATH is last and uses
			// TEXT_END_TYPE, so a column added after it requires switching that entry to
			// TEXT_TYPE.
			colsMap.put(Cols.ID, DbContentDescriptor.PRIMARY_KEY_TYPE);
			colsMap.put(Cols.TITLE, DbContentDescriptor.TEXT_TYPE);
			colsMap.put(Cols.FILE_PATH, DbContentDescriptor.TEXT_TYPE);
			colsMap.put(Cols.CREATING_DATE, DbContentDescriptor.INTEGER_TYPE);
			colsMap.put(Cols.TYPE, DbContentDescriptor.TEXT_TYPE);
			colsMap.put(Cols.COMMENT, DbContentDescriptor.TEXT_TYPE);
			colsMap.put(Cols.RATING, DbContentDescriptor.INTEGER_TYPE);
			colsMap.put(Cols.PREVIEW_PATH, DbContentDescriptor.TEXT_TYPE);
			colsMap.put(Cols.ANALYZED, DbContentDescriptor.INTEGER_TYPE);
			colsMap.put(Cols.ANALYZING_TIME, DbContentDescriptor.INTEGER_TYPE);
			colsMap.put(Cols.RECORD_LENGTH, DbContentDescriptor.INTEGER_TYPE);
			colsMap.put(Cols.VIDEO_FPS, DbContentDescriptor.INTEGER_TYPE);
			colsMap.put(Cols.YOUTUBE_URL, DbContentDescriptor.TEXT_TYPE);
			colsMap.put(Cols.EDITED_FILE_PATH, DbContentDescriptor.TEXT_END_TYPE);
		}

	}
}
