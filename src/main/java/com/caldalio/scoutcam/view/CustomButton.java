/*
 * Reads one boolean styleable attribute in the XML constructor. When it is true, the button adds a
 * black text shadow offset one pixel right and down with a one-pixel blur.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.caldalio.scoutcam.R;

/**
 * Button whose text can cast a shadow, set by the "shadow" attribute.
 */
public class CustomButton extends Button {

	private static final float SHADOW_RADIUS = 1f;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
		if (typedArray.getBoolean(R.styleable.CustomButton_shadow, false)) {
			setShadowLayer(SHADOW_RADIUS, SHADOW_RADIUS, SHADOW_RADIUS, Color.BLACK);
		}
		// The TypedArray is recycled after the single read, as obtainStyledAttributes requires.
		typedArray.recycle();
	}
}
