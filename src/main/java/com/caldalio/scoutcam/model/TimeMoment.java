/*
 * Records one frame's drawing state: the figure being drawn, the figures already drawn and the
 * frame number. Equality checks all three and treats the drawn figures as a set. The getter
 * returns the live list, so callers share it with this object.
 */
package com.caldalio.scoutcam.model;

import java.util.LinkedList;

public class TimeMoment {
	private BaseDrawingFigure figureInAction;
	private LinkedList<BaseDrawingFigure> drawnFigures;
	private int frameNumber;
	
	// getters and setters
	public BaseDrawingFigure getFigureInAction() {
		return figureInAction;
	}
	
	public void setFigureInAction(BaseDrawingFigure figureInAction) {
		this.figureInAction = figureInAction;
	}
	
	public LinkedList<BaseDrawingFigure> getDrawnFigures() {
		return drawnFigures;
	}
	
	public void setDrawnFigures(LinkedList<BaseDrawingFigure> drawnFigures) {
		this.drawnFigures = drawnFigures;
	}
	
	public int getFrameNumber() {
		return frameNumber;
	}
	
	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}
	
	@Override
	public boolean equals(Object o) {
	  
	  boolean result = true;
	  // A null argument always gives false.
	  if(o != null)
	  {
	    
	    boolean conditionOne = false;
	    // Two moments with no figure in action match; otherwise the figure's own equals decides.
	    if(figureInAction == null)
	    {
	      conditionOne = ((TimeMoment)o).getFigureInAction() == null;
	    }
	    else
	    {
	      conditionOne = figureInAction.equals(((TimeMoment)o).getFigureInAction());
	    }
	    
	    boolean conditionTwo = frameNumber == ((TimeMoment)o).getFrameNumber();
      
      boolean conditonThree = false;
      if(drawnFigures == null)
      {
        conditonThree = ((TimeMoment)o).getDrawnFigures() == null;
      }
      else
      {
        // Both lists must hold each other's figures; a null list on the other side differs.
        conditonThree = ((TimeMoment)o).getDrawnFigures() != null
            && drawnFigures.containsAll(((TimeMoment)o).getDrawnFigures())
            && ((TimeMoment)o).getDrawnFigures().containsAll(drawnFigures);
      }
      
      // Order and repeats are ignored: lists [a, a, b] and [b, a] count as equal because each
      // holds all of the other's figures.
      result = conditionOne && conditionTwo && conditonThree;
    
	  }
	  else
	  {
	    result = false;
	  }
	  
		return result;
	}
}
