package com.caldalio.scoutcam.view;

import android.media.MediaRecorder;

/**
 * This class contain constants, related with fragments views.
 * 
 */
public class ViewsConstants {
	
	//indicates that preview not ready for video recording has been finished
	public final static int CAMERA_PREVIEW_INIT_ERR = MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN;
}
