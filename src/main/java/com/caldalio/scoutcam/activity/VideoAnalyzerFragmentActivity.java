/*
 * Hosts AnalyzerFragment full screen and passes the launch extras on as its arguments. In
 * landscape it also places a LibraryFragment beside it, and both switch to their simple style. The
 * fragment's library button finishes this activity, and Back goes to the fragment first.
 */
package com.caldalio.scoutcam.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.activity.fragment.AnalyzerFragment;
import com.caldalio.scoutcam.activity.fragment.LibraryFragment;

public class VideoAnalyzerFragmentActivity extends BaseActivity {

	private AnalyzerFragment analyzerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity.onCreate already requests this; both calls come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_analyzer_fragment_activity);
		final Bundle extras = getIntent().getExtras();

		analyzerFragment = new AnalyzerFragment();
		analyzerFragment.setLibraryButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// When the launch has no extras, extras is null and the fragment gets no arguments.
		commitFragment(analyzerFragment, R.id.video_analyzer_fragment_layout,
				extras);

		final Configuration config = getResources().getConfiguration();
		// The same test as isMultipaneMode. The landscape layout must contain
		// analyzer_library_fragment_layout.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final LibraryFragment libraryFragment = new LibraryFragment();
			commitFragment(libraryFragment,
					R.id.analyzer_library_fragment_layout, null);
			libraryFragment.setSimpleFragmentStyle();
            analyzerFragment.setSimpleFragmentStyle();
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment returns true when it consumed Back; otherwise the default behaviour
		// finishes the activity.
		final boolean handled = analyzerFragment.handleBackPressed();
		if (!handled) {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isRecordMenuAvailable() {
		// No record panel, so the analyzer layout fills the window directly.
		return false;
	}
}
