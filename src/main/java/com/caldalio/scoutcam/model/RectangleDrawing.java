/*
 * Draws an outlined rectangle whose opposite corners are the start and stop points, and copies and
 * compares figures by those points.
 */
package com.caldalio.scoutcam.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public class RectangleDrawing extends BaseDrawingFigure
{

  public static final int RECTANGLE = 4;

  @Override
  public void draw(Canvas canvas)
  {
    Paint paint = new Paint();
    paint.setStrokeWidth(draringLineWidth);
    paint.setAntiAlias(true);
    paint.setStyle(Style.STROKE);
    paint.setColor(color);
    // Start and stop are passed as left, top, right and bottom, in that order.
    canvas.drawRect(startX, startY, stopX, stopY, paint);
  }  
  
  @Override
  public Object clone()
  {
    RectangleDrawing cloned = new RectangleDrawing();
    cloned.setStartX(this.startX);
    cloned.setStartY(this.startY);
    cloned.setStopX(this.stopX);
    cloned.setStopY(this.stopY);
    cloned.setColor(this.color);
    int[] rgb = new int[4];
    for (int i = 0; i < rgb.length; i++) rgb[i] = this.colorARGB[i];
    cloned.setColorARGB(rgb);
    
    return cloned;
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Color is not compared, so two rectangles with the same corners but different colors are
    // equal.
    return o instanceof RectangleDrawing ? startX == ((RectangleDrawing) o).getStartX() && startY == ((RectangleDrawing) o).getStartY() && stopX == ((RectangleDrawing) o).getStopX()
        && stopY == ((RectangleDrawing) o).getStopY() : false;
  }
  
}
