/*
 * Turns a camera preview frame into a 480x640 bitmap with the user's figures drawn on it, and
 * encodes bitmaps back to JPEG bytes. drawProcessedFrame decodes the frame, rotates it 90 degrees
 * about its centre into the target, scales each figure once from preview to target coordinates,
 * then draws them. The rotation matrix is built from the first frame and reused for later ones.
 * Figures keep scaled coordinates and a flag, so they are changed in place.
 */
package com.caldalio.scoutcam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.caldalio.scoutcam.model.BaseDrawingFigure;
import com.caldalio.scoutcam.model.CurveDrawing;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Class for scaling activity for dismatch between frame resolution and video preview
 * frame size on surface
 *  
 *
 */
public class ScalingTool {
	
	/**
	 * Returns null when frame is null. xScale is VIDEO_WIDTH over previewFrameWidth, so a 240-wide
	 * preview gives 480/240 = 2 and a figure starting at x 50 moves to 100.
	 */
	public Bitmap drawProcessedFrame(byte[] frame, int previewFrameHeight, int previewFrameWidth,
			BaseDrawingFigure selectedFigure, List<BaseDrawingFigure> drawedFigures) {
		Bitmap picture = null;
		Bitmap source = null;
		if (frame != null) {
			picture = BitmapFactory.decodeByteArray(frame, 0, frame.length);
			// Blank target at the fixed size, with the decoded frame's pixel config.
			source = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, picture.getConfig());
			float xScale = ((float) VIDEO_WIDTH) / previewFrameWidth;
			float yScale = ((float) VIDEO_HEIGHT) / previewFrameHeight;
			Log.e("ScalingTool", "X SCALE = " + xScale);
			Log.e("ScalingTool", "Y SCALE = " + yScale);
			Canvas canvas = new Canvas(source);
			initRotateMatrix(picture);
			canvas.drawBitmap(picture, matrix, null);
			// draw selected figure
			if (selectedFigure != null) {
				// The flag stops a figure being scaled again on later frames, since its
				// coordinates are overwritten in place.
				if (!(selectedFigure.isScaled())) {					
					if (selectedFigure instanceof CurveDrawing) {
						CurveDrawing currendCurveDrawing = ((CurveDrawing) selectedFigure);
						currendCurveDrawing.scaleCurveDrawing(xScale, yScale);
					} else {
						// Casting to int drops fractions: 33 * 1.5 = 49.5 becomes 49.
						selectedFigure.setCoordinates(
								(int) (selectedFigure.getStartX() * xScale),
								(int) (selectedFigure.getStartY() * yScale),
								(int) (selectedFigure.getStopX() * xScale),
								(int) (selectedFigure.getStopY() * yScale));
					}
					selectedFigure.setScaled(true);
				}
			}
			// draw figures
			if (drawedFigures != null && drawedFigures.size() > 0) {
				for (int i = 0; i < drawedFigures.size(); i++) {
					BaseDrawingFigure currentFigure = drawedFigures.get(i);
					if (!(currentFigure.isScaled())) {						
						if (currentFigure instanceof CurveDrawing) {
							CurveDrawing currendCurveDrawing = ((CurveDrawing) currentFigure);
							currendCurveDrawing.scaleCurveDrawing(xScale, yScale);
						} else {
							currentFigure.setCoordinates((int) (currentFigure.getStartX() * xScale),
									(int) (currentFigure.getStartY() * yScale),
									(int) (currentFigure.getStopX() * xScale),
									(int) (currentFigure.getStopY() * yScale));
							
						}
						currentFigure.setScaled(true);
					}		
					currentFigure.setDraringLineWidth(5);
					currentFigure.draw(canvas);
				}
			}
		
			// Drawn last, so the selected figure sits above the others.
			if (selectedFigure != null) {
				selectedFigure.setDraringLineWidth(5);
				selectedFigure.draw(canvas);

			}
		}
		if (picture != null) {
			// Only the decoded frame is recycled; the returned bitmap belongs to the caller.
			picture.recycle();
		}
		return source;
	}

	public byte[] getBitmapBytes(Bitmap source) {
		byte[] framesBytes = null;
		if (source != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 100 here; getBytesForEdietdPreview uses 70 for smaller preview bytes.
			source.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			framesBytes = stream.toByteArray();
		}
		return framesBytes;
	}
	
	public byte[] getBytesForEdietdPreview(Bitmap source) {
		byte[] framesBytes = null;
		if (source != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			source.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			framesBytes = stream.toByteArray();
		}
		return framesBytes;
	}

	private void initRotateMatrix(Bitmap picture) {
		// Built once, so later frames of another size reuse the first frame's matrix.
		if (matrix == null) {
			matrix = new Matrix();
			// Rotates about the frame's centre, then moves that centre to the target's (240, 320):
			// a 640x480 frame gets a shift of (240-320, 320-240) = (-80, 80).
			matrix.setRotate(90f, picture.getWidth() / 2, picture.getHeight() / 2);
			matrix.postTranslate(VIDEO_WIDTH/2 - picture.getWidth()/2, VIDEO_HEIGHT/2 - picture.getHeight()/2);
		}
	}
	
	private Matrix matrix;

	public final int VIDEO_HEIGHT = 640;
	public final int VIDEO_WIDTH = 480;
}
