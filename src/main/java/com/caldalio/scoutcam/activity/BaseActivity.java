/*
 * Base screen for the app's activities. It removes the window title and lazily creates one
 * ActivityMediator per activity, which handles navigation. When isRecordMenuAvailable returns
 * true, setContentView wraps each layout in base_layout, which holds a record tab group and a
 * recorder button. Checking a tab opens the library or info screen through the mediator and
 * finishes the current one. selectTab checks a tab from code without triggering that navigation.
 * Subclasses that return false get their layout set directly, and the record-panel methods then
 * find no panel views.
 */
package com.caldalio.scoutcam.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.mediator.ActivityMediator;

public class BaseActivity extends FragmentActivity {

	private ActivityMediator mediator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before any content is set, and subclasses call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public ActivityMediator getActivityMediator() {
		// Built on first use and reused afterwards, so every caller in this activity shares one
		// mediator.
		if (mediator == null) {
			mediator = new ActivityMediator(this);
		}
		return mediator;
	}

    /**
     * Multipane here means nothing more than landscape orientation; screen size is not considered.
     */
    public boolean isMultipaneMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

	/**
	 * Replaces whatever fragment occupies containerId. Null args leaves the fragment's existing
	 * arguments untouched.
	 */
	protected void commitFragment(Fragment fragment, int containerId,
			Bundle args) {
		if (args != null) {
			fragment.setArguments(args);
		}
		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(containerId, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Subclasses that keep the default get the record panel around their own layout.
		if (isRecordMenuAvailable()) {
			super.setContentView(R.layout.base_layout);

			final ViewGroup root = (ViewGroup) findViewById(R.id.root);
			final RadioGroup recordTabContainer = (RadioGroup) findViewById(R.id.record_group);

			recordTabContainer
					.setOnCheckedChangeListener(new RecordCheckedChangeListener());

			// The recorder button opens the recording screen but, unlike the tabs, does not finish
			// this activity.
			findViewById(R.id.recorder_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getActivityMediator().showVideoRecordingActivity();
						}
					});
			// Inflating with root as parent attaches the subclass layout inside the base layout,
			// below the panel views.
			getLayoutInflater().inflate(layoutResID, root);
		} else {
			super.setContentView(layoutResID);
		}
	}

	protected boolean isRecordMenuAvailable() {
		return true;
	}

	private class RecordCheckedChangeListener implements
			RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other id, such as the tab for the current screen, is ignored.
			switch (checkedId) {
			case R.id.library:
				getActivityMediator().showLibraryActivity();
				finish();
				break;

			case R.id.info:
				getActivityMediator().showVideoInfoActivity();
				finish();
				break;

			default:
				break;
			}
		}

	}

	protected void selectTab(int id) {
		final RadioGroup tabContainer = (RadioGroup) findViewById(R.id.record_group);
		if (tabContainer != null) {
			// The listener is detached so that setChecked does not start navigation and finish; it
			// is attached again afterwards.
			tabContainer.setOnCheckedChangeListener(null);
			CompoundButton button = (CompoundButton) tabContainer.findViewById(id);
			button.setChecked(true);
			tabContainer
					.setOnCheckedChangeListener(new RecordCheckedChangeListener());
		} else {
			// Reached when the layout has no record_group, for example in subclasses whose
			// isRecordMenuAvailable returns false.
			throw new IllegalStateException("There is not record panel");
		}
	}

	/**
	 * true makes the tabs and the recorder button unclickable, false clickable again. All three
	 * views are looked up inside record_group, so recorder_button must be one of its descendants.
	 */
	public void blockRecordPanel(boolean block) {
		final View root = findViewById(R.id.record_group);
		root.findViewById(R.id.library).setClickable(!block);
		root.findViewById(R.id.info).setClickable(!block);
		root.findViewById(R.id.recorder_button).setClickable(!block);
	}

	public void hideRecordPanel(int state) {
		// state is passed straight to setVisibility, so it takes View.VISIBLE, INVISIBLE or GONE.
		findViewById(R.id.record_group).setVisibility(state);
		findViewById(R.id.recorder_button).setVisibility(state);
	}

}
