/*
 * Label with the bundled Helvetica font and a title arrow, both applied by each of the three
 * constructors.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caldalio.scoutcam.R;

public class HelveticaTextView extends TextView {
	

	public HelveticaTextView(Context context) {
		super(context);
		setHelveticaFont();
	}	
	

	public HelveticaTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setHelveticaFont();
	}

	public HelveticaTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setHelveticaFont();
	}
	
	private void setHelveticaFont(){
		Typeface tf =  Typeface.createFromAsset(getContext().getAssets(), "font/Helvetica.ttf");
	    setTypeface(tf);
	    // Puts the arrow right of the text at its intrinsic size, replacing any compound drawables
	    // the super constructor set from XML.
	    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.title_arrow, 0);
	}
}
