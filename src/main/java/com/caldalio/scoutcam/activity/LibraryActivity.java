/*
 * Shows the library list inside the shared record panel and marks the library tab as selected.
 */
package com.caldalio.scoutcam.activity;

import android.os.Bundle;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.activity.fragment.LibraryFragment;

/**
 * The library screen: LibraryFragment inside the record panel, with the library tab selected.
 */
public class LibraryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_activity);
		selectTab(R.id.library);

		// After a recreation the fragment manager brings back the existing fragment, so only the
		// first creation adds one.
		if (savedInstanceState == null) {
			commitFragment(new LibraryFragment(), R.id.library_layout, null);
		}
	}
}
