/*
 * Host stand-in for Robolectric's SurfaceView, whose holder gives no canvas: lockCanvas here
 * gives a canvas over a bitmap of the surface's size, as a device's display would. The surface
 * callbacks stay the test's part (getFakeSurfaceHolder().getCallbacks()). Named in
 * robolectric.properties; the app's code is unchanged.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class CanvasSurfaceViewShadow extends ShadowSurfaceView {

	private final CanvasHolder holder = new CanvasHolder();

	/**
	 * ShadowSurfaceView.getHolder gives its own holder, so that one is replaced; VideoView keeps
	 * Robolectric's own shadow.
	 */
	public CanvasSurfaceViewShadow() {
		try {
			Field field = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
			field.setAccessible(true);
			field.set(this, holder);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public CanvasHolder getFakeSurfaceHolder() {
		return holder;
	}

	public static class CanvasHolder extends FakeSurfaceHolder {
		private static final int DEFAULT_WIDTH = 480;
		private static final int DEFAULT_HEIGHT = 640;

		private int width = DEFAULT_WIDTH;
		private int height = DEFAULT_HEIGHT;
		private Bitmap bitmap;
		private int postedFrames;
		private Canvas posted;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			this.width = width;
			this.height = height;
			bitmap = null;
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			// One bitmap lasts across frames, so each frame starts with the last one's pixels; a
			// device surface keeps no content between unlock and the next lock.
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rect is ignored, and the whole surface can be drawn on; a device clips the
			// canvas to that rect.
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			postedFrames++;
			posted = canvas;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}

		/** The bitmap the surface shows. */
		public synchronized Bitmap getBitmap() {
			return bitmap;
		}

		/** The canvas of the frame the app posted last. */
		public synchronized Canvas getPostedCanvas() {
			return posted;
		}

		/** How many frames the app posted to the surface. */
		public synchronized int getPostedFrames() {
			return postedFrames;
		}
	}
}
