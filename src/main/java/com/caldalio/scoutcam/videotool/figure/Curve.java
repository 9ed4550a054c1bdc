/*
 * Records a freehand stroke as a Path: create starts it at the touch point plus the offset, each
 * append adds a straight segment to the next shifted point, and draw strokes the whole path with
 * one paint shared by every Curve.
 */
package com.caldalio.scoutcam.videotool.figure;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.caldalio.scoutcam.R;

public class Curve implements Figure {

    /**
     * Built once by the first Curve constructed; Resources passed to later instances are ignored.
     */
    private static Paint sPaint;
	private Path mPath;
	private int mOffsetX;
	private int mOffsetY;
	
	private static final int PATH_EFFECT = 50;

    
    private static void initPaint(Resources res) {
        sPaint = new Paint();
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setDither(true);
		sPaint.setStrokeCap(Paint.Cap.ROUND);
		// Rounds each joint between the short append segments with a 50-pixel radius, so a run of
		// points reads as a smooth curve.
		sPaint.setPathEffect(new CornerPathEffect(PATH_EFFECT));
		sPaint.setAntiAlias(true);
		sPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.figure_stroke_width));
		sPaint.setColor(res.getColor(R.color.curve_color));
	}
    
    public Curve(Resources resources) {
        if( sPaint == null ) {
            initPaint(resources);
        }        
    }

	@Override
	public void create(int startX, int startY, int offsetX, int offsetY) {
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		mPath = new Path();
		mPath.moveTo(mOffsetX + startX, mOffsetY + startY);
	}

	@Override
	public void append(int currentX, int currentY) {
		mPath.lineTo(mOffsetX + currentX, mOffsetY + currentY);		
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(mPath, sPaint);
	}
}
