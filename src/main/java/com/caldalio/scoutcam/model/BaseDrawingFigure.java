/*
 * Base for the figure types. It keeps the two corner points, the colour in packed and in
 * per-channel form, a line width and a scaled flag. Subclasses supply draw and clone.
 */
package com.caldalio.scoutcam.model;

import android.graphics.Canvas;

/**
 * A figure spanned by a start and a stop point, drawn in one colour.
 */
public abstract class BaseDrawingFigure {

  protected int startX;
  protected int startY;
  protected int stopX;
  protected int stopY;
  protected int color;
  /**
   * A four-element array by default; setColorARGB replaces the array itself rather than copying
   * into it, so the caller's array is then shared with this figure.
   */
  protected int[] colorARGB = new int[4];
  protected float draringLineWidth;
  /**
   * Only stored and read here; nothing in this class changes the coordinates because of it.
   */
  private boolean scaled;

  public abstract void draw(Canvas canvas);

  @Override
  public abstract Object clone();

  /**
   * The end arguments are stored in the stop fields.
   */
  public void setCoordinates(int startX, int startY, int endX, int endY) {
    this.startX = startX;
    this.startY = startY;
    this.stopX = endX;
    this.stopY = endY;
  }

  public int getStartX() {
    return startX;
  }

  public void setStartX(int startX) {
    this.startX = startX;
  }

  public int getStartY() {
    return startY;
  }

  public void setStartY(int startY) {
    this.startY = startY;
  }

  public int getStopX() {
    return stopX;
  }

  public void setStopX(int stopX) {
    this.stopX = stopX;
  }

  public int getStopY() {
    return stopY;
  }

  public void setStopY(int stopY) {
    this.stopY = stopY;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  /**
   * Returns the live array, so writes to it change this figure's colour channels.
   */
  public int[] getColorARGB() {
    return colorARGB;
  }

  public void setColorARGB(int[] colorARGB) {
    this.colorARGB = colorARGB;
  }

  public float getDraringLineWidth() {
    return draringLineWidth;
  }

  public void setDraringLineWidth(float draringLineWidth) {
    this.draringLineWidth = draringLineWidth;
  }

  public boolean isScaled() {
    return scaled;
  }

  public void setScaled(boolean scaled) {
    this.scaled = scaled;
  }
}
