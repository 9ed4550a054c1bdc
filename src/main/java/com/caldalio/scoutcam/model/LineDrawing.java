/*
 * Draws a straight line from the start point to the stop point, and copies and compares figures by
 * those points.
 */
package com.caldalio.scoutcam.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public class LineDrawing  extends BaseDrawingFigure
{

  public  static final int LINE = 3;

  @Override
  public void draw(Canvas canvas)
  {
    Paint paint = new Paint();
    // For drawLine the paint style is ignored, so the line is stroked at draringLineWidth even
    // with FILL.
    paint.setStyle(Style.FILL);
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setStrokeWidth(draringLineWidth);
    canvas.drawLine(startX, startY, stopX, stopY, paint);
  }
  
  @Override
  public Object clone()
  {
    LineDrawing cloned = new LineDrawing();
    cloned.setStartX(this.startX);
    cloned.setStartY(this.startY);
    cloned.setStopX(this.stopX);
    cloned.setStopY(this.stopY);
    cloned.setColor(this.color);
    // A fresh four-slot array means the clone never shares colorARGB with this figure; colorARGB
    // needs at least four entries here.
    int[] rgb = new int[4];
    for (int i = 0; i < rgb.length; i++) rgb[i] = this.colorARGB[i];
    cloned.setColorARGB(rgb);
    
    return cloned;
  }
  
  @Override
  public boolean equals(Object o)
  {
    return o instanceof LineDrawing ? startX == ((LineDrawing) o).getStartX() && startY == ((LineDrawing) o).getStartY() && stopX == ((LineDrawing) o).getStopX()
        && stopY == ((LineDrawing) o).getStopY() : false;
  }

}
