/*
 * Maps a figure type constant to a new figure of that class and gives it the matching color from
 * the app resources.
 */
package com.caldalio.scoutcam.model;

import android.content.Context;

import com.caldalio.scoutcam.R;

public class FigureFactory
{

  public static BaseDrawingFigure createPropperFigure(int figureType, Context context)
  {
    BaseDrawingFigure bdf = null;

    // The case labels are the type constants of the four figure classes; any other value falls to
    // default and null is returned.
    switch (figureType)
    {
      case LineDrawing.LINE:
      {
        bdf = new LineDrawing();
        bdf.color = context.getResources().getColor(R.color.line_color);
        break;
      }
      case CircleDrawing.CIRCLE:
      {
        bdf = new CircleDrawing();
        bdf.color = context.getResources().getColor(R.color.oval_color);
        break;
      }
      case RectangleDrawing.RECTANGLE:
      {
        bdf = new RectangleDrawing();
        bdf.color = context.getResources().getColor(R.color.rectangle_color);
        break;
      }
      case CurveDrawing.CURVE:
      {
        bdf = new CurveDrawing();
        bdf.color = context.getResources().getColor(R.color.curve_color);
        break;
      }
      default:
        break;
    }

    return bdf;
  }
}
