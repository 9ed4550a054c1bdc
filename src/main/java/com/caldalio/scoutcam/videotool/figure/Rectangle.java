/*
 * Outlines the box whose opposite corners are the press point and the latest move point, in its
 * own color.
 */
package com.caldalio.scoutcam.videotool.figure;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.caldalio.scoutcam.R;

public class Rectangle extends Line {
    /**
     * Separate from Line's paint, which the super call still initialises; unlike the others it
     * sets no dither.
     */
    private static Paint sPaint;

    private static void initPaint(Resources res) {
        sPaint = new Paint();
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setAntiAlias(true);
		sPaint.setColor(res.getColor(R.color.rectangle_color));
		sPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.figure_stroke_width));
	}
    
    public Rectangle(Resources resources) {
        super(resources);
        if( sPaint == null ) {
            initPaint(resources);
        }
    }
    

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(mStartX, mStartY, mEndX, mEndY, sPaint);
	}
}
