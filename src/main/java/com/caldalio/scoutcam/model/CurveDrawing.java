/*
 * Holds a freehand curve as one Path that grows as points arrive. setFirstPoint starts it with a
 * move, and each setCoordinates call adds a straight segment to the stop point. Drawing strokes
 * that path with round joins, and scaling transforms it in place.
 */
package com.caldalio.scoutcam.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

public class CurveDrawing extends BaseDrawingFigure
{
  private Path path = new Path();
  
  public static final int CURVE = 2;

  @Override
  public void draw(Canvas canvas)
  {
    Paint paint = new Paint();
    paint.setStrokeWidth(draringLineWidth);
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setStyle(Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    
    canvas.drawPath(path, paint);
  }  
  
  
  @Override
  public void setCoordinates(int startX, int startY, int endX, int endY)
  {
    // The segment below goes to stopX and stopY as they stand after this base call.
    super.setCoordinates(startX, startY, endX, endY);
    
    path.lineTo(stopX, stopY);
  }
  
  public void setFirstPoint(int x, int y)
  {
    path.moveTo(x, y);
  }

  public void scaleCurveDrawing(float xScale, float yScale)
  {
    Matrix m = new Matrix();
    // postScale without a pivot scales about the origin, e.g. factors 2 and 0.5 move (100,50) to
    // (200,25).
    m.postScale(xScale, yScale);
    Path p = path;
    p.transform(m);
  }
  
  public void setLastPoint(int x, int y)
  {
    // do nothing
  }

  public Path getPath()
  {
    return path;
  }

  public void setPath(Path path)
  {
    
    // Appends the given path to the current one rather than replacing it.
    this.path.addPath(path);
  }
  
  @Override
  public Object clone()
  {
    CurveDrawing cloned = new CurveDrawing();
    cloned.setStartX(this.startX);
    cloned.setStartY(this.startY);
    cloned.setStopX(this.stopX);
    cloned.setStopY(this.stopY);
    cloned.setColor(this.color);
    int[] rgb = new int[4];
    for (int i = 0; i < rgb.length; i++) rgb[i] = this.colorARGB[i];
    cloned.setColorARGB(rgb);
    // The clone starts with an empty path, so this copies the segments into its own Path object.
    cloned.setPath(path);
    
    return cloned;
  }
  
  @Override
  public boolean equals(Object o)
  {
    return o != null ? startX == ((CurveDrawing) o).getStartX() && startY == ((CurveDrawing) o).getStartY() && stopX == ((CurveDrawing) o).getStopX()
        && stopY == ((CurveDrawing) o).getStopY() : false;
  }

}
