/*
 * Overrides start and pause to call the listener after the VideoView call returns. Only calls to
 * these two methods reach the listener.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback starts and pauses.
 */
public class ExtendedVideoView extends VideoView {

	public interface PlayPauseListener {
		void onVideoPlay();

		void onVideoPause();
	}

	/**
	 * A single listener; setting null stops the callbacks.
	 */
	private PlayPauseListener playPauseListener;

	public ExtendedVideoView(Context context) {
		super(context);
	}

	public ExtendedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		playPauseListener = listener;
	}

	@Override
	public void start() {
		// super runs first, so the listener sees playback already started.
		super.start();
		if (playPauseListener != null) {
			playPauseListener.onVideoPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (playPauseListener != null) {
			playPauseListener.onVideoPause();
		}
	}
}
