/*
 * Static helpers: a camera feature check, an SDK-level check, stream copying, one-off alert
 * dialogs, and three values kept in a private preferences file. Every preference write calls
 * commit, so it is written synchronously before the method returns.
 */
package com.caldalio.scoutcam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {

	private static final String PREFERENCE_NAME = "AppUtils.preferences";
	private static final String KEY_CURRENT_VIDEO_STEP = "current_video_step";
	private static final String KEY_VIDEO_PLAYING = "video_playing";
	private static final String KEY_LAST_VIDEO_ID = "last_video_id";
	private static final int NO_VIDEO_ID = -1;

	/**
	 * 8 KiB per read; copyStreams allocates a fresh buffer on each call.
	 */
	private static final int BUFFER_SIZE = 8192;

	public static boolean deviceHasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean isHoneycombHigher() {
		// True on API level 11 and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Copies until the input ends; neither stream is closed.
	 */
	public static void copyStreams(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		// read returns -1 only at the end of the stream; a read of 0 writes nothing and loops
		// again.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void saveCurrentVideoStep(Context context, int step) {
		getPreferences(context).edit().putInt(KEY_CURRENT_VIDEO_STEP, step).commit();
	}

	public static void saveVideoPlayingState(Context context, boolean playing) {
		getPreferences(context).edit().putBoolean(KEY_VIDEO_PLAYING, playing).commit();
	}

	/**
	 * NO_VIDEO_ID (-1) when no video was opened yet.
	 */
	public static int getLastVideoId(Context context) {
		return getPreferences(context).getInt(KEY_LAST_VIDEO_ID, NO_VIDEO_ID);
	}

	public static void writeLastVideoId(Context context, int videoId) {
		getPreferences(context).edit().putInt(KEY_LAST_VIDEO_ID, videoId).commit();
	}

	public static void showAlert(Context context, String message) {
		// A single OK button that just dismisses; the dialog is shown on the given context, which
		// must be able to host one.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
