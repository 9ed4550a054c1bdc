package com.caldalio.scoutcam.videoedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Class for saving camera pictures files
 */
@Deprecated
public class PictureSaverPool {

  private static final String VIDEO_FILE_NAME = "Video %03d";
  private static final String VIDEO_FOLDER_NAME = "video";
  private static final String VIDEO_TEMP_FOLDER = "temp";
  private static final String VIDEO_PREVIEW_FOLDER = ".thumb";
  private static final String TEMPORARY_FILE_NAME = "tmp";
  private static String folderPath;
  private static boolean isWriting;
  private static File outDir;
  private static File tempFolder;
  private static File previewFolder;
  private static String tempFolderPath;
  private static File framesFolder;
  private static ZipOutputStream zOutStream;
  private static FileOutputStream fos;
  private static String lastFileName;
  private static String lastPreviewPath;
  private Context mContext;
  private int fileIndex = 1;
  private int editedIndex = 1;

  /**
   * Folder name to store frames from camera
   */
  public static final String FRAMES_FOLDER = "VIDEO_FRAMES";

  /**
   * Frame file name
   */
  public static final String FRAME_FILE_NAME = "%04d.jpg";

  /**
   * Constructor
   */
  public PictureSaverPool(Context context) {
    mContext = context;

    // File.delete removes only an empty directory. If the folder still has files, delete and mkdir
    // both fail and the old folder is kept.
    outDir = new File("/sdcard", VIDEO_FOLDER_NAME);
    outDir.delete();
    outDir.mkdir();
  }

  @Deprecated
  private void initFramesFolder() {
  }

  /**
   * Method for writing camera frame as rotated jpeg file
   *
   * @param data NV21 frame data
   * @param width frame width
   * @param height frame height
   */
  public void writePictureToArchive(byte[] data, int width, int height) {

    initFramesFolder();
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    // Encodes NV21 to a quality 70 JPEG, decodes it to a Bitmap, rotates it 90 degrees and writes
    // it again at quality 100. The file is named by fileIndex through FRAME_FILE_NAME, e.g.
    // "0001.jpg".
    YuvImage pic = new YuvImage(data, ImageFormat.NV21, width, height, null);
    pic.compressToJpeg(new Rect(0, 0, width, height), 70 /* quality */, os);

    byte[] picData = os.toByteArray();

    try {
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // rotate image to 90 degrees
    Matrix matrix = new Matrix();
    matrix.postRotate(90);
    Bitmap bmp = BitmapFactory.decodeByteArray(picData, 0, picData.length, new BitmapFactory.Options());
    // Rotation by 90 degrees swaps the bitmap's width and height. The filter flag smooths the
    // result.
    Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

    // The decoded source is recycled once the rotated copy exists, so only one full bitmap stays
    // alive.
    bmp.recycle();
    bmp = rotatedBmp;

    try {
      FileOutputStream os2 = new FileOutputStream(new File(framesFolder,
              String.format(FRAME_FILE_NAME, fileIndex)));
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, os2);
      bmp.recycle();

      os2.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The counter advances even when the write threw.
    fileIndex++;
  }

  /**
   * Returns the current number of recorded frames
   *
   * @return frame counter
   */
  public int getRecorderFramesAmount() {
    // fileIndex starts at 1, so after three frames it is 4 and this returns 3.
    return fileIndex - 1;
  }

  /**
   * Stops writing and closes the archive stream
   */
  @Deprecated
  public void stopWork() {
    // fos is flushed before the zip stream is closed. Failures are ignored.
    isWriting = false;

    if (zOutStream != null) {
      try {
        fos.flush();
        zOutStream.close();

      } catch (IOException e) {
      }
    }
  }

  /**
   * @return path to last recorded video
   */
  @Deprecated
  public static String getLastVideoPath() {

    String path = null;

    if (lastFileName != null && folderPath != null) {
      // Returns null unless both the folder and the name are set.
      path = folderPath + File.separator + lastFileName;
    }
    return path;
  }

  /**
   * @return path to last recorded video preview
   */
  @Deprecated
  public static String getLastVideoPreviewPath() {
    return lastPreviewPath;
  }

  /**
   * @return name of last recorded video
   */
  @Deprecated
  public static String getLastVideoName() {
    return lastFileName;
  }

}
