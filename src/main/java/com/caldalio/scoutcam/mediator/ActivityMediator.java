/*
 * Opens the app's screens through ContextMediator's startActivity helpers, one method per screen.
 * Methods that target a video put its id in a Bundle under the extra key that the destination
 * class defines, so each key stays paired with the screen that reads it.
 */
package com.caldalio.scoutcam.mediator;

import android.content.Context;
import android.os.Bundle;

import com.caldalio.scoutcam.activity.LibraryActivity;
import com.caldalio.scoutcam.activity.SharingActivity;
import com.caldalio.scoutcam.activity.VideoAnalyzerFragmentActivity;
import com.caldalio.scoutcam.activity.VideoInfoActivity;
import com.caldalio.scoutcam.activity.VideoPlayerActivity;
import com.caldalio.scoutcam.activity.VideoRecorderActivity;
import com.caldalio.scoutcam.activity.VideoSaverActivity;
import com.caldalio.scoutcam.activity.fragment.AnalyzerFragment;

public class ActivityMediator extends ContextMediator {

	public ActivityMediator(Context context) {
		super(context);
	}

	public static class Descriptor {
		public static final String SETTING_TODO = "TODO";
	}

	/**
	 * The id is keyed with the constant from AnalyzerFragment, not from the activity class being
	 * started.
	 */
	public void showVideoAnalyzerActivity(int videoId, String videoTitle) {
		Bundle bundle = new Bundle();
		bundle.putInt(AnalyzerFragment.EXTRA_VIDEO_ID, videoId);
		startActivity(VideoAnalyzerFragmentActivity.class, bundle);
	}

	public void showVideoInfoActivity() {
		startActivity(VideoInfoActivity.class);
	}

	public void showVideoSavingScreen() {
		startActivity(VideoSaverActivity.class);
	}

	/**
	 * Unlike the overload above, this one passes the video id under EXTRA_VIDEO_INFO_ID.
	 */
	public void showVideoSavingScreen(int videoId) {
		Bundle bundle = new Bundle();
		bundle.putInt(VideoSaverActivity.EXTRA_VIDEO_INFO_ID, videoId);
		startActivity(VideoSaverActivity.class, bundle);
	}

	public void showVideoRecordingActivity() {
		startActivity(VideoRecorderActivity.class);
	}

	public void showLibraryActivity() {
		startActivity(LibraryActivity.class);
	}

	public void showVideoPlayerActivity(int videoId) {
		Bundle bundle = new Bundle();
		bundle.putInt(VideoPlayerActivity.EXTRA_VIDEO_ID, videoId);
		startActivity(VideoPlayerActivity.class, bundle);
	}

	public void showVideoSharingActivity(int videoId) {
		Bundle bundle = new Bundle();
		bundle.putInt(SharingActivity.EXTRA_VIDEO_ID, videoId);
		startActivity(SharingActivity.class, bundle);
	}

}
