/*
 * Holds shared constants: codec names, a native library folder path, date patterns for file and
 * picture names, file extensions, a start delay in milliseconds and an application id; nothing
 * here is computed.
 */
package com.caldalio.scoutcam.utils;

public class Constants {

	public static final String H264_VIDEO_CODEC = "mpeg4";
	public static final String AUDIO_CODEC = "aac";
	public static final String DEFAULT_CODEC = "copy";
	public static final String NATIVE_LIBRARIES_FOLDER = "/data/data/com.caldalio.scoutcam/app_native/";
	public static final String FILE_NAME_FORMAT = "yyyy_MM_dd_HH_mm_ss";
	public static final String PICTURE_NAME_FORMAT = "HH_mm_ss";
	public static final String ONE_SPACE = " ";
	public static final String DOT_DIVIDER = ".";
	public static final String PICTURE_FORMAT = ".jpg";
	public static final String VIDEO_FORMAT = ".avi";
	public static final String VIDEO_CODEC = "mpeg4";
	public static final int START_DELAY = 500;
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
}
