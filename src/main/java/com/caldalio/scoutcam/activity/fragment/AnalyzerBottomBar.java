/*
 * Builds a popup control bar for frame-by-frame video playback and drives an ImageProvider from
 * it, while taking that provider's playback callbacks to update a progress bar, a timer and the
 * play toggle. prepare must run before show, because show places the layout that prepare inflates.
 * The popup is as wide as the fragment's root view and anchored to its bottom-left. The bar has
 * two modes: with the switcher off, a dial wheel seeks frame by frame and playback runs forward at
 * the video's own rate; with it on, a gauge sets direction and speed. mPlayingProgress, the last
 * frame index reported through onProgress, is shared by the play toggle and the wheel listener.
 */
package com.caldalio.scoutcam.activity.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.adapter.ScrollWheelAdapter;
import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.utils.AppUtils;
import com.caldalio.scoutcam.videotool.ImageProvider;
import com.caldalio.scoutcam.videotool.PlayListener;
import com.caldalio.scoutcam.videotool.VideoSurfaceView;
import com.caldalio.scoutcam.view.MySeekBar;

import java.text.DecimalFormat;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class AnalyzerBottomBar implements PlayListener {

	/**
	 * Gauge position meaning stopped. Positions above it play forward and positions below play
	 * backward, and each step away adds one eighth of the original frame rate.
	 */
	public static final int GUAGUE_MIDDLE = 8;
	/**
	 * Gauge maximum, which gives 8 steps on each side of the middle.
	 */
	public static final int GUAGUE_RANGE = 16;

	private Fragment mFragment;
	private PopupWindow mBottomWindow;
    /**
     * Video fps captured at construction; gauge speeds are fractions of it, and dial mode restores
     * it.
     */
    private final int mOriginalFrameRate;

    private Video mVideo;
    private ImageProvider mImageProvider;
    private VideoSurfaceView mSurfaceView;

	private View mRootView;
	private View mRootLayout;
	private ToggleButton mPlayPause;
	private ToggleButton mSwitchMode;
	private SeekBar mGuagueView;
	private MySeekBar mProgress;
	private WheelView mDialScroller;
	private TextView mTimerView;
	private ScrollWheelAdapter mScrollAdapter;
	
	/**
	 * Last frame index reported by onProgress, used to detect the ends of the clip and to line up
	 * the wheel.
	 */
	private int mPlayingProgress;
	
	public AnalyzerBottomBar(Fragment fragment, ImageProvider imageProvider, VideoSurfaceView surfaceView, Video video) {
		mFragment = fragment;
		mVideo = video;
		// The fragment's view must already exist, since it supplies the context, the width and the
		// anchor for the bar.
		mRootView = fragment.getView();
		mImageProvider = imageProvider;
        mSurfaceView = surfaceView;
        mOriginalFrameRate = mVideo.getFps();
	}

	public void prepare() {
		
		mRootLayout = View.inflate(mRootView.getContext(), R.layout.analyzer_bottom_bar, null);
		
		mPlayPause = ((ToggleButton) mRootLayout.findViewById(R.id.analyzer_play_pause_btn));
		mPlayPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // In gauge mode with the gauge at the middle there is no speed, so the toggle
                    // is switched straight back off; that re-enters this listener with false and
                    // pauses the provider.
                    if (mSwitchMode.isChecked() && GUAGUE_MIDDLE == mGuagueView.getProgress()) {
                        mPlayPause.setChecked(!isChecked);
                    } else {
                        // At the last frame while playing forward, or at frame 0 while playing
                        // backward, playback first jumps to the other end so that play does not
                        // stop at once.
                        if (mImageProvider.getFramesLength() - 1 == mPlayingProgress
                                && mImageProvider.getPlayStep() > 0) {
                            mImageProvider.seekTo(0);
                        } else if (0 == mPlayingProgress
                                && mImageProvider.getPlayStep() < 0) {
                            mImageProvider.seekTo(mImageProvider
                                    .getFramesLength() - 1);
                        }
                        mImageProvider.play();
                    }
                } else  {
                    mImageProvider.pause();
                }

			}
		});

		mGuagueView = ((SeekBar) mRootLayout.findViewById(R.id.analyzer_gauge_scroling_wheel));
		mGuagueView.setMax(GUAGUE_RANGE);
		mGuagueView.setProgress(GUAGUE_MIDDLE);
		mGuagueView.setOnSeekBarChangeListener(new GuagueListener());
		
		mSwitchMode = ((ToggleButton) mRootLayout.findViewById(R.id.analyzer_switcher));
		mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View dialWheel = mRootLayout.findViewById(R.id.analyzer_dial_scrooling_wheel);
				View guageWheel = mRootLayout.findViewById(R.id.analyzer_gauge_scroling_wheel);
                // Switching mode always stops playback first, through the play toggle's listener.
                mPlayPause.setChecked(false);
				if (isChecked) {
					mGuagueView.setProgress(GUAGUE_MIDDLE);
				} else {
					// Leaving gauge mode restores forward playback at the original rate for dial
					// mode.
					mImageProvider.setFrameRate(mOriginalFrameRate);
					mImageProvider.setPlayStep(1);
				}
				dialWheel.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				guageWheel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		mTimerView = ((TextView) mRootLayout.findViewById(R.id.analyzer_time_value));
		
		mProgress = ((MySeekBar) mRootLayout.findViewById(R.id.analyzer_progress_bar));
		// The progress range equals the frame count.
		mProgress.setMax(mImageProvider.getFramesLength());

		mRootLayout.findViewById(R.id.analyzer_clear_screen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                mSurfaceView.clearFigures();
			}
		});
		
		// From here on the provider's callbacks reach onProgress, onLastFrame and onFirstFrame.
		mImageProvider.setPlayListener(this);

		mDialScroller = (WheelView) mRootLayout.findViewById(R.id.analyzer_dial_scrooling_wheel);
		mDialScroller.setHorizontalScrollBarEnabled(true);
		mDialScroller.setHorizintalWhellOrientation(true);
		
		WheelListener listener = new WheelListener();
		mDialScroller.addChangingListener(listener);
		mDialScroller.addScrollingListener(listener);

        mScrollAdapter = new ScrollWheelAdapter(mFragment.getActivity(), mVideo, ScrollWheelAdapter.DIAL_MODE);
		mDialScroller.setViewAdapter(mScrollAdapter);
		// Wheel items run in reverse frame order, so the last item stands for frame 0;
		// WheelListener.onChanged does the reverse mapping.
		mDialScroller.setCurrentItem(mScrollAdapter.getItemsCount() - 1);

        updateSeekBars();
	}
	
	public void show() {
		Rect anchor = new Rect();
		mRootView.getGlobalVisibleRect(anchor);
		// Width matches the root view, and height wraps the bar's layout.
		mBottomWindow = new PopupWindow(mRootLayout, mRootView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		mBottomWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.BOTTOM, anchor.left, 0);
	}

	private void updateSeekBars() {
		// Adjust thumb offsets on pre-Honeycomb devices
		if (!AppUtils.isHoneycombHigher()) {
			// The ImageView serves only to load each drawable and read its intrinsic width; each
			// thumb offset becomes minus half that width, so a 40-pixel drawable gives -20.
			ImageView item = new ImageView(mFragment.getActivity());
			item.setImageResource(R.drawable.speed_thumb_ex);
			mGuagueView.setThumbOffset(item.getDrawable().getIntrinsicWidth() / -2);
			
			item.setImageResource(R.drawable.prg_ball);
			mProgress.setThumbOffset(item.getDrawable().getIntrinsicWidth() / -2);
		}
	}
	
	boolean isPlaying() {
		// Returns false before prepare has created the toggle.
		return mPlayPause != null && mPlayPause.isChecked();
	}

	void dismiss() {
		// Does nothing before show, or when the popup is already closed.
		if (null != mBottomWindow && mBottomWindow.isShowing()) {
			mBottomWindow.dismiss();
		}
	}
	
	private class GuagueListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (GUAGUE_MIDDLE == progress) {
				mImageProvider.pause();
			} else {
				// The side of the gauge picks the direction.
				mImageProvider.setPlayStep((progress > GUAGUE_MIDDLE) ? 1 : -1);
				int value = (progress > GUAGUE_MIDDLE) ? (progress - GUAGUE_MIDDLE) 
						: (GUAGUE_MIDDLE - progress);
				// Speed grows linearly with distance from the middle and is rounded up. At 30 fps,
				// progress 11 gives value 3 and ceil(30 / 8 * 3) = ceil(11.25) = 12 fps forward,
				// while progress 2 gives value 6 and ceil(22.5) = 23 fps backward.
				double frameRate = Math.ceil(((float)mOriginalFrameRate / GUAGUE_MIDDLE) * value);
				mImageProvider.setFrameRate((int) frameRate);
                // A speed change resumes playback only while the play toggle is on.
                if(mPlayPause.isChecked()){
                    mImageProvider.play();
                }
			}	
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	private class WheelListener implements OnWheelChangedListener, OnWheelScrollListener {
		/**
		 * Ignores the first change event, such as the one from the initial setCurrentItem in
		 * prepare, so setting up the wheel does not seek.
		 */
		private boolean inited = false;

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!inited) {
				inited = true;
			} else {
				// Turns the wheel index back into a frame: with 100 items, item 99 is frame 0 and
				// item 0 is frame 99.
				mImageProvider.seekTo(mScrollAdapter.getItemsCount() - newValue - 1);
			}
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
			// When the user starts scrolling, the wheel first jumps to the item of the frame now
			// shown, and playback is stopped.
			mDialScroller.setCurrentItem(mScrollAdapter.getItemsCount() - mPlayingProgress - 1);
			mPlayPause.setChecked(false);
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
		}
	}

	@Override
	public void onStart(int amountOfFrames, int currentFrame) {} // Nothing to do here

	@Override
	public void onPause(int frame) {} // Nothing to do here

	@Override
	public void onLastFrame(int frame) {
		// The toggle change is posted to the UI thread, whatever thread the provider calls from.
		mFragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlayPause.setChecked(false);
			}
		});
	}

	@Override
	public void onFirstFrame() {
		// Reaching frame 0 turns the toggle off only while playing backward in gauge mode.
		if (mSwitchMode.isChecked() && mImageProvider.getPlayStep() < 0) {
			mFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPlayPause.setChecked(false);
				}
			});
		}
	}

	@Override
	public void onProgress(int progress) {
		mProgress.setProgress(progress);
		// Stores the frame index for the play toggle's end checks and the wheel sync.
		mPlayingProgress = progress;
		updateTimer(progress);
	}
	
	private void updateTimer(final int progress) {
		((Activity) mRootView.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DecimalFormat format = new DecimalFormat("00");
				// Integer division shows whole seconds only. For example, frame 95 at 30 fps gives
				// 3, shown as "0:03", and 75 seconds show as "1:15".
				int seconds = progress / mVideo.getFps();
				mTimerView.setText(seconds / 60 + ":" + format.format(seconds % 60));
			}
		});
	}
}
