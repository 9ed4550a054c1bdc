/*
 * Background loop that draws a figure on a SurfaceView's holder once per request. drawFigure
 * stores the figure and raises a volatile flag. run picks up the flag, draws once and clears it,
 * and stopThread ends the loop.
 */
package com.caldalio.scoutcam.drawing;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldalio.scoutcam.model.BaseDrawingFigure;

public class PrimitiveDrawingThread extends Thread {

	private volatile boolean isDrawingEnabled;

	private BaseDrawingFigure figureForDrawing;

	private SurfaceView view;

	private SurfaceHolder viewHolder;

	private volatile boolean isThreadInterupted;

	public PrimitiveDrawingThread(SurfaceView drawingView, SurfaceHolder holder) {
		view = drawingView;

		viewHolder = holder;
	}

	/**
	 * Calls made before the loop sees the flag collapse into a single draw of the last figure
	 * stored.
	 */
	public void drawFigure(BaseDrawingFigure drawingFigure) {
		isDrawingEnabled = true;
		figureForDrawing = drawingFigure;
	}

	public void startThread() {
		this.start();
	}

	@Override
	public void run() {
		super.run();

		// Keeps looping until stopThread sets the flag; startThread may be called only once, since
		// a Thread cannot be restarted.
		while (!isThreadInterupted) {
			if (isDrawingEnabled && figureForDrawing != null) {
				Canvas canvas = null;

				try {
					canvas = viewHolder.lockCanvas();

					figureForDrawing.draw(canvas);
				} finally {
					// The canvas is posted, and the flag cleared, even when draw throws, so each
					// request is drawn at most once.
					if (canvas != null) {
						viewHolder.unlockCanvasAndPost(canvas);
					}

					isDrawingEnabled = false;
				}
			}
		}
	}

	public void stopThread() {
		isThreadInterupted = true;
	}
}
