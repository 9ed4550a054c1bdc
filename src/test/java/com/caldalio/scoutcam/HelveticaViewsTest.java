/*
 * Builds a bare activity, creates both Helvetica views in it, and checks through Robolectric's
 * shadows that each view's typeface was loaded from the bundled font asset and that the title
 * view's end compound drawable was made from the arrow resource.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.caldalio.scoutcam.view.HelveticaEditText;
import com.caldalio.scoutcam.view.HelveticaTextView;

import host.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The Helvetica text views show the bundled font, and the title view its arrow.
 */
@RunWith(HostTestRunner.class)
public class HelveticaViewsTest {

	/**
	 * The typeface shadow reports the asset path as the family name, so the expected value is the
	 * path.
	 */
	private static final String FONT = "font/Helvetica.ttf";

	@Test
	public void viewsUseTheBundledFontAndTheTitleShowsItsArrow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HelveticaTextView title = new HelveticaTextView(activity);
		HelveticaEditText input = new HelveticaEditText(activity);
		assertEquals(FONT, shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
		assertEquals(FONT, shadowOf(input.getTypeface()).getFontDescription().getFamilyName());
		// getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand slot
		// where the arrow must sit.
		assertEquals(R.drawable.title_arrow, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());
	}
}
