/*
 * A RadioGroup subclass with the two standard constructors; its only addition is a count of its
 * direct RadioButton children.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Radio group shown as a row of segments, one RadioButton each.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Counts the segment buttons among the children.
	 */
	public int getButtonsCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			// Only direct children are tested, so other views such as dividers and any nested
			// buttons are not counted.
			if (getChildAt(i) instanceof RadioButton) {
				count++;
			}
		}
		return count;
	}
}
