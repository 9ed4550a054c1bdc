/*
 * Straight segment from the press point to the latest move point; Rectangle and Oval reuse its
 * stored corners and change only draw.
 */
package com.caldalio.scoutcam.videotool.figure;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.caldalio.scoutcam.R;

public class Line implements Figure {

    /**
     * Shared by all Line instances and set up by the first one from its Resources.
     */
    private static Paint sPaint;
    protected int mStartX;
    protected int mStartY;
    protected int mEndX;
    protected int mEndY;

    
    private static void initPaint(Resources res) {
        sPaint = new Paint();
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setDither(true);
		sPaint.setAntiAlias(true);
		sPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.figure_stroke_width));
		sPaint.setColor(res.getColor(R.color.line_color));
	}
    
    public Line(Resources resources) {
        if( sPaint == null ) {
            initPaint(resources);
        }        
    }

	@Override
	public void create(int startX, int startY, int offsetX, int offsetY) {
		// The offset is added to the start here; append stores move points as given. Until the
		// first append the end equals the start, so draw gives a zero-length line.
		mStartX = startX + offsetX;
		mStartY = startY + offsetY;
		mEndX = mStartX;
		mEndY = mStartY;
	}

	@Override
	public void append(int currentX, int currentY) {
		mEndX = currentX;
		mEndY = currentY;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawLine(mStartX, mStartY, mEndX, mEndY, sPaint);
	}
}
