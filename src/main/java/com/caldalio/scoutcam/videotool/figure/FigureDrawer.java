/*
 * Turns touch gestures into shapes and keeps every one of them for redrawing. onTouch builds a new
 * Figure of the current type on press, feeds each move point to it and drops the reference on
 * release, while draw paints the list in insertion order. Adding, drawing and clearing lock the
 * list, so painting on another thread never sees it change midway.
 */
package com.caldalio.scoutcam.videotool.figure;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

public class FigureDrawer {

	public static final int FIGURE_LINE = 1;
	public static final int FIGURE_SQUARE = 2;
	public static final int FIGURE_CIRCLE = 3;
	public static final int FIGURE_CURVE = 4;

	private final List<Figure> mFigures = new LinkedList<Figure>();
	private Figure mLastFigure;
	private Resources mResources;
	private int mCurrentFigureType;

	public FigureDrawer(Resources resources, int currentFigureType) {
		mResources = resources;
		mCurrentFigureType = currentFigureType;
	}

	/**
	 * Always returns true so the view keeps receiving the move and release events of the gesture;
	 * getAction is compared whole, so multi-touch pointer events fall to default.
	 */
	public boolean onTouch(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// An unknown mCurrentFigureType throws here, on the next press, not when setFigureType
			// is called.
			mLastFigure = createFigure(mCurrentFigureType);
			mLastFigure.create((int) event.getX(), (int) event.getY(), 0, 0);
			synchronized (mFigures) {
				mFigures.add(mLastFigure);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastFigure != null) {
				mLastFigure.append((int) event.getX(), (int) event.getY());
			}
			break;

		case MotionEvent.ACTION_UP:
			mLastFigure = null;
			break;

		default:
			break;
		}

		return true;
	}

	public void draw(Canvas canvas) {
		synchronized (mFigures) {
			for (Figure figure : mFigures) {
				figure.draw(canvas);
			}
		}
	}
	
	public boolean canDraw() {  
	    return mFigures.size() > 0;
	    
	}

	public void setFigureType(int type) {
		mCurrentFigureType = type;
	}

	private Figure createFigure(int type) {
		final Figure result;
		switch (type) {
		case FIGURE_LINE:
			result = new Line(mResources);
			break;

		case FIGURE_SQUARE:
			result = new Rectangle(mResources);
			break;

		case FIGURE_CIRCLE:
			result = new Oval(mResources);
			break;
		
		case FIGURE_CURVE:
            result = new Curve(mResources);
            break;

		default:
			throw new IllegalStateException("Unknown figure type: " + type);
		}
		return result;
	}

	public void clear() {
		synchronized (mFigures) {
			mFigures.clear();
		}
	}
}
