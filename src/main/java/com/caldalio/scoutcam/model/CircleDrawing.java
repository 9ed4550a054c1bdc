/*
 * Draws a stroked oval inside the box whose opposite corners are the start and stop points, and
 * keeps a radius derived from those points. The radius is refreshed on every draw and takes part
 * in both cloning and equality.
 */
package com.caldalio.scoutcam.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

public class CircleDrawing extends BaseDrawingFigure {

  private float        radius;
  public static final int CIRCLE = 1;

  @Override
  public void draw(Canvas canvas) {
    Paint paint = new Paint();
    paint.setColor(color);
    paint.setAntiAlias(true);
    paint.setStyle(Style.STROKE);
    paint.setStrokeWidth(draringLineWidth);
    // The radius changes only here or through setRadius, so a figure that was never drawn keeps
    // its earlier value.
    radius = calculateRadius();
    RectF pos = new RectF();
    pos.top = startY;
    pos.bottom = stopY;
    pos.left = startX;
    pos.right = stopX;
    // The oval fills the start-stop box; the radius field plays no part in what is drawn.
    canvas.drawOval(pos, paint);
  }

  public float getRadius() {
    return radius;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  @Override
  public Object clone() {
    CircleDrawing cloned = new CircleDrawing();
    cloned.setStartX(this.startX);
    cloned.setStartY(this.startY);
    cloned.setStopX(this.stopX);
    cloned.setStopY(this.stopY);
    cloned.setColor(this.color);
    int[] rgb = new int[4];
    for (int i = 0; i < rgb.length; i++) rgb[i] = this.colorARGB[i];
    cloned.setColorARGB(rgb);
    cloned.setRadius(this.radius);

    return cloned;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CircleDrawing ? startX == ((CircleDrawing) o).getStartX() && startY == ((CircleDrawing) o).getStartY() && stopX == ((CircleDrawing) o).getStopX() &&
        stopY == ((CircleDrawing) o).getStopY() && radius == ((CircleDrawing) o).getRadius() : false;
  }

  private float calculateRadius() {

    // Euclidean distance from start to stop, e.g. start (0,0) and stop (3,4) give 5.
    return (float) Math.sqrt(Math.pow((stopX - startX), 2) + Math.pow((stopY - startY), 2));
  }
}
