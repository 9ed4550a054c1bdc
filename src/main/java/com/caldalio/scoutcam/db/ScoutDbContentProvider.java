/*
 * Maps each URI to a table name through DbContentDescriptor's matcher and dataMap. It then runs
 * the matching SQLiteDatabase call with the caller's selection, arguments and order unchanged.
 * Cursors watch the URI they were read from, and insert, update and delete notify that URI, so an
 * open list reloads after any change.
 */
package com.caldalio.scoutcam.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the tables DbContentDescriptor describes, under its AUTHORITY. Every change is announced
 * on the table URI.
 */
public class ScoutDbContentProvider extends ContentProvider {

	public static final String DB_NAME = "scoutcam.db";

	public static final int DB_VERSION = 1;

	private DbOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DbOpenHelper(getContext(), DB_NAME, DB_VERSION);
		// Opened at the app's start, so that a new database clears the old recordings
		// (DbOpenHelper.onCreate) before any new one is made, not after the first.
		dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(getTableName(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
		// Registers the cursor for changes on this URI, which the notifyChange calls below fire.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = db.insert(getTableName(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure; then null is returned and no change is
		// announced.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The row id is appended to the table URI, so row 7 gives the table URI followed by "/7".
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.update(getTableName(uri), values, selection, selectionArgs);
		// Listeners are notified even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(getTableName(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type for every table, for example
		// vnd.android.cursor.dir/vnd.<AUTHORITY>.video_info.
		return "vnd.android.cursor.dir/vnd." + DbContentDescriptor.AUTHORITY + "." + getTableName(uri);
	}

	private String getTableName(Uri uri) {
		// An unmatched URI, or a match code with no entry in dataMap, throws; every public method
		// except onCreate goes through here.
		String tableName = DbContentDescriptor.dataMap.get(DbContentDescriptor.URI_MATCHER.match(uri));
		if (tableName == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableName;
	}
}
