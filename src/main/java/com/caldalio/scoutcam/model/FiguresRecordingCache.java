/*
 * Keeps the figures of each frame by frame number; adding a frame again replaces its list, and an
 * unknown frame gives null.
 */
package com.caldalio.scoutcam.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FiguresRecordingCache extends HashMap<Integer, List<BaseDrawingFigure>>
{
  private static final long serialVersionUID = 1L;

  public void addFrameFigures(Integer integer, List<BaseDrawingFigure> figures)
  {
    put(integer, figures);
  }
  
  public Collection<BaseDrawingFigure> getFrameFigures(Integer integer)
  {
    return get(integer);
  }
}
