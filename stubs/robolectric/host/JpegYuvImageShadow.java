/*
 * Host stand-in for Robolectric, which has no JPEG encoder behind YuvImage.compressToJpeg: this
 * shadow turns the NV21 frame into RGB and writes it with the JDK's JPEG writer, as the device's
 * native encoder would. Named in robolectric.properties; the app's code is unchanged.
 */
package host;

import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class JpegYuvImageShadow {

	@Implementation
	protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
			int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
		// The format argument is ignored and every frame is read as NV21, though YuvImage also
		// takes YUY2; tempStorage goes unused.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
				int chroma = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
				int v = (yuv[chroma] & 0xff) - 128;
				int u = (yuv[chroma + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402f * v);
				int g = clamp(luma - 0.344f * u - 0.714f * v);
				int b = clamp(luma + 1.772f * u);
				image.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
