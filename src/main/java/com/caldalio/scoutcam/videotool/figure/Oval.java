/*
 * Draws an ellipse inscribed in the box whose opposite corners are the press point and the latest
 * move point, using its own stroke paint.
 */
package com.caldalio.scoutcam.videotool.figure;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.caldalio.scoutcam.R;

public class Oval extends Line {
    /**
     * Hides Line's paint; super(resources) still builds that one, and this one is built by the
     * first Oval.
     */
    private static Paint sPaint;
    
    private static void initPaint(Resources res) {
        sPaint = new Paint();
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setDither(true);
		sPaint.setAntiAlias(true);
		sPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.figure_stroke_width));
		sPaint.setColor(res.getColor(R.color.oval_color));
    }
    
    public Oval(Resources resources) {
        super(resources);
        if( sPaint == null ) {
            initPaint(resources);
        }
    }

	@Override
	public void draw(Canvas canvas) {
		final RectF rect = new RectF(mStartX, mStartY, mEndX, mEndY);
		canvas.drawOval(rect, sPaint);
	}
}
