/*
 * Locates and creates the app's record folders, preferring ScoutCamRecords on mounted external
 * storage and falling back to one under the app's internal files folder. Each get...Dir method
 * resolves that root and creates one named subfolder. deleteDir removes a tree depth-first.
 * getNextFileName keeps a counter in shared preferences to build numbered names, and
 * createThumbnail copies a file into the thumbnail folder.
 */
package com.caldalio.scoutcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.caldalio.scoutcam.mediator.ScoutCamApplication;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileManager {

	public static final String RECORDS_FOLDER = "ScoutCamRecords";
	public static final String RECORDS_VIDEO = "Video";
	public static final String RECORDS_THUMBS = ".Thumbnails";
	public static final String RECORDS_AUDIO = "Audio";
	public static final String RECORDS_TMP = "Temp";
	public static final String THUMBNAIL_NAME = ".thumb";

	public static final String FOLDER_NAME_PREFIX = "Video ";
	public static final String FOLDER_NAME_PATTERN = "000";

	public static final String PREFERENCE_NAME = "FileManager.preferences";
	public static final String KEY_COUNTER = "counter";

	public static File getExternalStorageDir() {
		File file = null;
		// Returns null when external storage is not mounted; callers use that null to fall back to
		// internal storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalStorageFolder = Environment.getExternalStorageDirectory();
			file = new File(externalStorageFolder.getAbsolutePath(), RECORDS_FOLDER);
		}
		return file;
	}

	public static File getInternalStorageDir() {
		// Resolves under the app's own files folder, which the app can write to.
		File appFilesStorage = ScoutCamApplication.getContext().getFilesDir();
		File file = new File(appFilesStorage, RECORDS_FOLDER);
		return file;
	}

	public static File getTempDir() {
		File folder = getExternalStorageDir();
		if (folder == null) {
			folder = getInternalStorageDir();
		}
		File tempFolder = new File(folder, RECORDS_TMP);
		// The mkdirs result is not checked; the folder is returned whether or not creation
		// succeeded.
		tempFolder.mkdirs();
		return tempFolder;
	}

	public static void deleteDir(File folder) {
		if (folder != null && folder.exists()) {
			// Contents go first, since File.delete fails on a non-empty directory.
			deleteFiles(folder.listFiles());
			folder.delete();
		}
	}

	private static void deleteFiles(File[] videoFolders) {
		// listFiles gives null for a non-directory or on an I/O error, and then nothing is
		// deleted.
		if (videoFolders != null) {
			for (File f : videoFolders) {
				if (f.isDirectory()) {
					// Recurses before deleting f, so each directory is empty when its own delete
					// runs.
					deleteFiles(f.listFiles());
				}
				f.delete();

			}
		}
	}

	public static File getVideoDir() {
		File folder = getExternalStorageDir();
		if (folder == null) {
			folder = getInternalStorageDir();
		}
		File videoFolder = new File(folder, RECORDS_VIDEO);
		videoFolder.mkdirs();
		return videoFolder;
	}

	public static File getThumbnailDir() {
		File folder = getExternalStorageDir();
		if (folder == null) {
			folder = getInternalStorageDir();
		}
		// The dot prefix marks the folder as hidden on Unix-like file systems.
		File thumbnailfolder = new File(folder, RECORDS_THUMBS);
		thumbnailfolder.mkdirs();
		return thumbnailfolder;
	}

	public static File getAudioDir() {
		File folder = getExternalStorageDir();
		if (folder == null) {
			folder = getInternalStorageDir();
		}
		File audioFolder = new File(folder, RECORDS_AUDIO);
		audioFolder.mkdirs();
		return audioFolder;
	}

	// returns the next file name in standart pattern : Video %number%
	public static String getNextFileName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// The counter starts at 1 and is stored incremented before the name is built, so each call
		// returns a new number even if unused: the first call stores 2 and returns Video 001, and
		// the 1000th returns Video 1000, as 000 only sets a minimum of three digits.
		int counter = preferences.getInt(KEY_COUNTER, 1);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(KEY_COUNTER, counter + 1);
		// commit writes synchronously, so the next call sees the new counter at once.
		edit.commit();
		DecimalFormat format = new DecimalFormat(FOLDER_NAME_PATTERN);
		return FOLDER_NAME_PREFIX + format.format(counter);
	}

	public static File createThumbnail(File f, String name) throws IOException {
		// Each thumbnail gets its own folder named like the file inside it.
		File thumbDir = new File(FileManager.getThumbnailDir(), name);
		thumbDir.mkdirs();
		File thumbFile = new File(thumbDir, name);
		FileInputStream in = new FileInputStream(f);
		try {
			FileOutputStream out = new FileOutputStream(thumbFile);
			try {
				// Copies bytes unchanged; false leaves the input open for the outer finally, and
				// output closes before input even when copying fails.
				IOUtils.copy(in, out, false);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return thumbFile;
	}

}
