/*
 * Shows decoded camera pictures or, as a transparent top layer, lets the user draw figures by
 * touch, and records what was drawn over time. Each picture is decoded, rotated and centered by a
 * matrix, scaled by a second matrix, then drawn together with the stored figures. On the figure
 * layer, a touch down creates a figure, each move redraws all stored figures plus the one in
 * progress, and a touch up stores a clone. While capture runs, a Timer thread takes snapshots of
 * the stored figures, the figure in progress and the current frame number into a list shared with
 * the UI thread. Both matrices are built once, from the view size reported by surfaceChanged, so
 * that callback must come before the first picture.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.caldalio.scoutcam.model.BaseDrawingFigure;
import com.caldalio.scoutcam.model.CurveDrawing;
import com.caldalio.scoutcam.model.FigureFactory;
import com.caldalio.scoutcam.model.TimeMoment;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PrimitiveDrawingSurface extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Values for setSurfaceType and setVideoExportBackground: one surface shows pictures and the
	 * other is a transparent layer for figures.
	 */
	public final static int FRAMES_DRAWING_TYPE = 100;
	public final static int FIGURES_DRAWING_TYPE = 200;
	
	public static int DEFAULT_VIDEO_HEIGHT = 480;
	public static int DEFAULT_VIDEO_WIDTH = 640;
	
	private final int ADDITIONAL_FRAME_AMOUNT = 10;
	/**
	 * 1000 / 25. is 40.0, cast to 40 ms, giving about 25 snapshots per second.
	 */
	private final long CAPTURE_INTERVAL = (long) (1000 / 25.);
	
	
	
	/**
	 * 0 matches neither type, so touch drawing stays off until
	 * setSurfaceType(FIGURES_DRAWING_TYPE) is called.
	 */
	private int surfaceType = 0;
	
	
	private boolean figuresRecordingEnabled;
	
	private ScreenCapturer capturer;
	private Timer captureTimer;
	/**
	 * Stamped into each snapshot; showPicture and setCurrentFrame update it.
	 */
	private int currentFrame = 1;
	private int skiper = 0;
	
	private int currX;
	private int currY;
	
	private int lastX;
	private int lastY;
	private int viewHeight;
	private int viewWidth;
	
	/**
	 * Wrapped as synchronized because both the UI thread and the capture Timer thread read and
	 * change these collections.
	 */
	private Collection<BaseDrawingFigure> drawed;
	private List<TimeMoment> timeMoments;
	private boolean wasMove;
	private Context mContext;
	private BaseDrawingFigure figure;
	private SurfaceHolder holder;
	private int currentDrawingFigure = CurveDrawing.CURVE;
	
	private boolean isPrimitiveDrawingEnabled;
	
	private byte[] lastPictureBytes;
	private PrimitiveDrawingSurface otherDrawingSurfaceType;
	/**
	 * Both matrices are created once, on first use, so later pictures of another size or rotation
	 * reuse the first transform.
	 */
	private Matrix matrix;
	private Matrix scaleMatrix;
	
	private float scaledImageWidth;
	private float scaledImageHeight;
	
	private OnChangePaddingListener listener;
	
	public PrimitiveDrawingSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		getHolder().addCallback(this);
		
		mContext = context;
		
		if (timeMoments == null) {
			timeMoments = Collections.synchronizedList(new LinkedList<TimeMoment>());
		}
		if (drawed == null) {
			drawed = Collections.synchronizedCollection(new LinkedList<BaseDrawingFigure>());
		}
	}
	
	public PrimitiveDrawingSurface(Context context) {
		super(context);

		getHolder().addCallback(this);
		
		mContext = context;
		
		if (timeMoments == null) {
			timeMoments = Collections.synchronizedList(new LinkedList<TimeMoment>());
		}
		if (drawed == null) {
			drawed = Collections.synchronizedCollection(new LinkedList<BaseDrawingFigure>());
		}
	}
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		viewHeight = height;
		viewWidth = width;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	public void setSurfaceType(int type) {
		surfaceType = type;
		// The figures layer is placed above other windows with a transparent format, so the
		// picture surface under it shows through where nothing is drawn.
		if (surfaceType == FIGURES_DRAWING_TYPE) {
			setZOrderOnTop(true);
			getHolder().setFormat(PixelFormat.TRANSPARENT);
		}
	}
	
	public void setOtherDrawingSurfaceType(PrimitiveDrawingSurface surface) {
		this.otherDrawingSurfaceType = surface;
	}
	
	public void setCurrentFrame(int frame) {
		currentFrame = frame;
	}
	
	public void clearDrawingHistory() {
		timeMoments.clear();
		drawed.clear();
	}
	
	/**
	 * Maps figure coordinates from full view space into the scaled picture's size. Example:
	 * landscape view 1280x720 with picture 640x480 gives scaledImageWidth 960 and height 720, so
	 * scaleX 0.75 and scaleY 1.0. It needs a picture shown and a known view size; with zero sizes
	 * the float ratios become infinite or NaN.
	 */
	public void scaleFigures() {
		float scaleX = scaledImageWidth / viewWidth;
		float scaleY = scaledImageHeight / viewHeight;
		for (BaseDrawingFigure figure : drawed) {
			figure.setScaled(false);
			if (figure != null && !figure.isScaled()) {
				if (figure instanceof CurveDrawing) {
					((CurveDrawing) figure).scaleCurveDrawing(scaleX, scaleY);
				} else {
					figure.setCoordinates((int)(figure.getStartX() * scaleX), (int)(figure.getStartY() * scaleY), (int)(figure.getStopX() * scaleX), (int)(figure.getStopY() * scaleY));
				}
				figure.setScaled(true);
			}
		}
	}
	
	/**
	 * Events are consumed (true is returned) so the view keeps getting the move and up events of a
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		Canvas canvas = null;

		switch(event.getAction()) {
		
			case MotionEvent.ACTION_DOWN:
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				// A tap without a move ends where it started.
				currX = lastX;
				currY = lastY;
				
				// A new figure of the selected type is made for each gesture, and only on the
				// figure layer while drawing is enabled.
				if (isPrimitiveDrawingEnabled && surfaceType == FIGURES_DRAWING_TYPE) {
					figure = FigureFactory.createPropperFigure(currentDrawingFigure, mContext);
					
					if (figure instanceof CurveDrawing) {
						((CurveDrawing) figure).setFirstPoint(lastX, lastY);
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
				if (isPrimitiveDrawingEnabled && surfaceType == FIGURES_DRAWING_TYPE) {
					// The stored figure spans from the touch-down point to the last move point.
					figure.setCoordinates(lastX, lastY, currX, currY);
					if (figure instanceof CurveDrawing) {
						((CurveDrawing) figure).setLastPoint(currX, currY);
					}
					// A clone is stored, so the working figure can be changed without altering
					// what was saved.
					drawed.add((BaseDrawingFigure) figure.clone());
				}
				wasMove = false;
				break;
				
			case MotionEvent.ACTION_MOVE:
				currX = (int) event.getX();
				currY = (int)event.getY();
				wasMove = true;
				
				if (isPrimitiveDrawingEnabled && surfaceType == FIGURES_DRAWING_TYPE) {
					if (figure instanceof CurveDrawing) {
						int historySize = event.getHistorySize();
						int historyX;
						int historyY;
						
						// Move events batch earlier samples, and they are passed to the figure
						// oldest first, before the current point.
						for (int i = 0; i < historySize; i++) {
							historyX = (int) event.getHistoricalX(i);
							historyY = (int) event.getHistoricalY(i);
							
							figure.setCoordinates(lastX, lastY, historyX, historyY);
						}
					}
					// The current point is applied last, so the figure ends at the latest finger
					// position.
					figure.setCoordinates(lastX, lastY, currX, currY);
					
					try {
					    holder = this.getHolder();
					    canvas = holder.lockCanvas();
					    synchronized(holder) {
					    	// The whole layer is cleared and redrawn every move: stored figures
					    	// first, then the figure in progress on top.
					    	canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
					    	if (drawed.size() > 0) {
					    		for (BaseDrawingFigure fig : drawed) {
					    			fig.draw(canvas);
					    		}
					    	}
					    	figure.draw(canvas);
					    }
				    } finally {
				        if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
				    }
				}
		}
		return true;
	}



	public int getViewsHeight() {
		return viewHeight;
	}

	public int getViewsWidth() {
		return viewWidth;
	}
	
	public void setDrawingFigureType(int type) {
		currentDrawingFigure = type;
	}
	
	public int getDrawingFigureType() {
		return currentDrawingFigure;
	}
	
	/**
	 * Also drops the in-progress figure, so later snapshots record no figure in action.
	 */
	public void clearScreen() {
		drawed.clear();
		figure = null;
		clearFigureLayer();
	}


	/**
	 * Redraws the last picture with rotation off, but the cached rotate matrix from the first
	 * picture still applies.
	 */
	public void clearDrawedFigures() {
		if (lastPictureBytes != null && lastPictureBytes.length > 0)
			drawBackgroundPicture(false);
	}


	/**
	 * Returns the live synchronized list that the capture task appends to; code iterating it must
	 * synchronize on the list.
	 */
	public List<TimeMoment> getEditedData() {
		return timeMoments;
	}


	public void setPrimitiveDrawingEnabled(boolean enabled) {
		isPrimitiveDrawingEnabled = enabled;
	}


	public void setFigureRecordingEnabled(boolean enabled) {
		this.figuresRecordingEnabled = enabled;
	}


	/**
	 * Figure type clears to transparent and frames type fills black; any other value draws nothing
	 * on the locked canvas.
	 */
	public void setVideoExportBackground(int type) {
		Canvas canvas = null;
		try {
		    holder = this.getHolder();
		    canvas = holder.lockCanvas();
		    synchronized(holder) {
		    	if (type == PrimitiveDrawingSurface.FIGURES_DRAWING_TYPE) {
		    		canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		    	} else if (type == FRAMES_DRAWING_TYPE) {
		    		canvas.drawColor(Color.BLACK);
		    	}
		    }
	    } finally {
	        if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
	    }
	}

	private void clearFigureLayer() {
		Canvas canvas = null;
		try {
		    holder = this.getHolder();
		    canvas = holder.lockCanvas();
		    synchronized(holder) {
		    	canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		    	Paint paint = new Paint();
		    	paint.setStyle(Paint.Style.STROKE);
		    	canvas.drawLine(0, 0, 10, 10, paint);
		    }
	    } finally {
	        if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
	    }
	}
	
	/**
	 * Runs on the Timer thread. Each run adds one snapshot of the drawing state to timeMoments.
	 */
	private class ScreenCapturer extends TimerTask {

		@Override
		public void run() {
			TimeMoment moment = new TimeMoment();
			// The list is copied so later changes to drawed leave this snapshot unchanged, though
			// the figures themselves are shared, not cloned.
			moment.setDrawnFigures(new LinkedList<BaseDrawingFigure>(drawed));
			// Read once, as clearScreen may set the field to null meanwhile.
			BaseDrawingFigure current = figure;
			if (current != null)
				moment.setFigureInAction((BaseDrawingFigure) current.clone());
			moment.setFrameNumber(currentFrame);
			timeMoments.add(moment);
		}
		
	}
	
	/**
	 * Returns false and changes nothing when data is null. The bytes are kept for later redraws.
	 */
	public boolean showPicture(byte[] data, int frameNumber, boolean needRotate) {
		boolean result = false;
		if(data != null) {
			lastPictureBytes = data;
			drawBackgroundPicture(needRotate);
			
			currentFrame = frameNumber;
			result = true;
		}
		return result;
	}

	
	/**
	 * Any earlier timer is cancelled first, so only one capture task runs at a time.
	 */
	public void startScreenActionsCapture() {
		cancelCaptureTimers();
		
		capturer = new ScreenCapturer();
		captureTimer = new Timer();
		// First snapshot is taken at once, then one every 40 ms.
		captureTimer.schedule(capturer, 0, CAPTURE_INTERVAL);
	}
	
	public void stopScreenActionsCapture() {
		cancelCaptureTimers();
	}
	

	/**
	 * With needRotate, the picture turns 90 degrees about its center. The translation centers it
	 * in the view: view 1280x720 with picture 640x480 gives (320, 120). If no WindowManager is
	 * found, the matrix stays identity.
	 */
	private void initRotateMatrix(int w, int h, boolean needRotate) {
		if (matrix == null) {
			matrix = new Matrix();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    	if (wm != null) {
	    		Display display = wm.getDefaultDisplay();
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		display.getMetrics(metrics);
	    	   
	    		if (needRotate) {
	    			matrix.setRotate(90, w / 2, h / 2);
	    		}
	    		matrix.postTranslate(getViewsWidth() / 2 - w / 2, getViewsHeight() / 2 - h / 2);
	    	}
	    }
	}
	
	private void cancelCaptureTimers() {
		if (captureTimer != null) {
			captureTimer.cancel();
			captureTimer = null;
		}
		if (capturer != null) {
			capturer.cancel();
			capturer = null;
		}
	}

	/**
	 * Portrait or square views stretch the picture to fill both axes on their own. Example: view
	 * 720x1280 with picture 640x480 scales 1.125 by 2.667.
	 */
	private void setScaledImageInCenter(Bitmap tmp) {
        float scaleHCoff = (float) viewHeight / tmp.getHeight();
        float scaleWCoff = (float) viewWidth / tmp.getWidth();
        
        // Landscape views scale both axes by the height factor and center horizontally. The
        // listener gets the side padding, 160 for view 1280x720 and picture 640x480.
        if (viewHeight >= viewWidth) {
        	scaleMatrix.postScale(scaleWCoff, scaleHCoff);
        } else {
        	scaleWCoff = scaleHCoff; //if view is landscape in can be that scaleHCoff is bigger than scaleWCoff and as result image inside screen won't be in center by x-axis
        	scaleMatrix.postScale(scaleWCoff, scaleHCoff);
        	scaledImageWidth = tmp.getWidth() * scaleWCoff;
        	float centerPadding = (viewWidth - scaledImageWidth) / 2;
        	scaleMatrix.postTranslate(centerPadding, 0);
        	if (listener != null) {
        		listener.onChangePadding(centerPadding);
        	}
        }
    	
    	scaledImageWidth = tmp.getWidth() * scaleWCoff;
        scaledImageHeight = tmp.getHeight() * scaleHCoff;
	}
	private void initScaleMatrix(Bitmap tmp) {
		if (scaleMatrix == null) {
			scaleMatrix = new Matrix();
			
			setScaledImageInCenter(tmp);
		}
	}
	
	/**
	 * Decodes lastPictureBytes again on each call and draws the picture with scaleMatrix, then the
	 * stored figures over it.
	 */
	private void drawBackgroundPicture(boolean needRotate) {
		Bitmap originImage = BitmapFactory.decodeByteArray(lastPictureBytes, 0, lastPictureBytes.length);
		// The bytes are kept, so clearDrawedFigures can redraw the last picture without figures.
		initRotateMatrix(originImage.getWidth(), originImage.getHeight(), needRotate);
		
		// The rotated copy is what scaleMatrix is sized from and what gets drawn.
		Bitmap tmp = Bitmap.createBitmap(originImage, 0, 0, originImage.getWidth(), originImage.getHeight(), matrix, false);
		initScaleMatrix(tmp);
		
		Canvas canvas = null;

		try {
		    holder = this.getHolder();
		    canvas = holder.lockCanvas();

		    synchronized(holder) {
		    	if (canvas != null) {
		    		canvas.drawBitmap(tmp, scaleMatrix, null);
					
					if (drawed.size() > 0) {
						// Iterating a synchronized collection needs its own lock, as the capture
						// thread may copy it meanwhile.
						synchronized(drawed) {
							for (BaseDrawingFigure fig : drawed) {
								if (fig != null)
									fig.draw(canvas);
									
							}
						}
					}
						
		    	}
				
			}
		} finally {
		    if (canvas != null) {
		    	getHolder().unlockCanvasAndPost(canvas);
		    }
		}
		// Both bitmaps are freed after the canvas is posted, since each call decodes fresh ones.
		originImage.recycle();
		tmp.recycle();
	}
	
	public interface OnChangePaddingListener {
		public void onChangePadding(float newPadding);
	}
	
	public void setOnChangePaddingListener(OnChangePaddingListener listener) {
		this.listener = listener;
	}
}
