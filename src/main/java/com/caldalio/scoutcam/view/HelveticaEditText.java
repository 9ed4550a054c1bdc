/*
 * Text field that draws its text with the Helvetica font bundled in the app's assets, applied by
 * each of the three constructors.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class HelveticaEditText extends EditText{

	
	
	public HelveticaEditText(Context context) {
		super(context);
		setHelveticaFont();
	}
	
	
	public HelveticaEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setHelveticaFont();
	}

	public HelveticaEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setHelveticaFont();
	}
	
	private void setHelveticaFont(){
		// A new Typeface is loaded from the asset for every instance.
		Typeface tf =  Typeface.createFromAsset(getContext().getAssets(), "font/Helvetica.ttf");
	    setTypeface(tf);
	}

}
