/*
 * Shape built from one touch gesture: create starts it, append extends it, draw paints it.
 */
package com.caldalio.scoutcam.videotool.figure;

import android.graphics.Canvas;

public interface Figure {
	public void create(int startX, int startY, int offsetX, int offsetY);
	public void append(int currentX, int currentY);
	public void draw(Canvas canvas);
}
