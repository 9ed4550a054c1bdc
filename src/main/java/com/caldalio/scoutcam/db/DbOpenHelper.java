/*
 * Builds the SQLite schema from the column maps in DbContentDescriptor. onCreate first calls
 * FileManager.deleteDir on the external storage directory. It then joins each table's column names
 * and type fragments into a column list and creates the table. onUpgrade drops the video table and
 * reruns onCreate, so an upgrade discards every stored row.
 */
package com.caldalio.scoutcam.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldalio.scoutcam.utils.FileManager;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class DbOpenHelper extends SQLiteOpenHelper {

	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS {0} ({1})";

	public static final String DROP_TABLE = "DROP TABLE IF EXISTS {0}";

	public DbOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs each time the schema is built, including after every upgrade, since onUpgrade calls
		// onCreate.
		FileManager.deleteDir(FileManager.getExternalStorageDir());
		final StringBuilder fieldBuilder = new StringBuilder();

		for (Map.Entry<String, LinkedHashMap<String, String>> tableMap : DbContentDescriptor.tableColumnsInfo.entrySet()) {
			// The builder is shared across tables, so it is reset here to keep one table's columns
			// out of the next.
			fieldBuilder.setLength(0);

			String tableName = tableMap.getKey();

			for (Map.Entry<String, String> columnEntry : tableMap.getValue().entrySet()) {
				// For example, "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," followed by "title
				// TEXT," and so on, ending with "edited_path TEXT".
				fieldBuilder.append(columnEntry.getKey()).append(columnEntry.getValue());
			}

			createTable(db, tableName, fieldBuilder.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db, DbContentDescriptor.VideoInfoTable.TABLE_NAME);
		onCreate(db);
	}

	private void dropTable(SQLiteDatabase db, String tableName) {
		String sql = MessageFormat.format(DROP_TABLE, tableName);

		db.execSQL(sql);
	}

	private void createTable(SQLiteDatabase db, String tableName, String fieldData) {
		// MessageFormat fills {0} with the table name and {1} with the column list.
		String sql = MessageFormat.format(CREATE_TABLE, tableName, fieldData);

		db.execSQL(sql);
	}

}
