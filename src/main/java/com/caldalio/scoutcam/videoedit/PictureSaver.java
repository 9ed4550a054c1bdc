/*
 * Saves camera preview frames as numbered JPEGs in a new folder under the video directory.
 * writePictureToArchive copies each NV21 frame into a MemoryFile and queues it in mFrames. The
 * SaverThread from getSavingThread takes frames in order, turns landscape ones upright, encodes
 * them and counts them. The two sides hand frames over with wait/notify on the list's monitor.
 * Interrupting the thread stops it after it saves whatever is still queued.
 */
package com.caldalio.scoutcam.videoedit;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.MemoryFile;
import android.util.Log;

import com.caldalio.scoutcam.utils.FileManager;
import com.caldalio.scoutcam.videotool.FfmpegWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.LinkedList;

public class PictureSaver {

   /**
    * Frames waiting to be saved, oldest first; every access holds this list's monitor.
    */
   private LinkedList<Frame> mFrames = new LinkedList<Frame>();
   /**
    * Number of JPEGs written so far, which is also the index used to name the next file.
    */
   private int mFrameIndex;
   private Context mContext;
   private FfmpegWrapper mFfmpegWrapper;
   private File mFramesFolder;
   private File mThumbnail;

   public PictureSaver(Context context) {
      this.mContext = context;
      mFfmpegWrapper = new FfmpegWrapper();
   }

   /**
    * Creates the output folder once, named by FileManager.getNextFileName; later calls keep the
    * same folder, and getFramesFolder returns null until the saver thread has run this.
    */
   private void initFramesFolder() {
      if (mFramesFolder == null) {
         File video = FileManager.getVideoDir();
         mFramesFolder = new File(video, FileManager.getNextFileName(mContext));
         mFramesFolder.mkdirs();
      }
   }

   /**
    * Copies the frame out of the camera buffer and marks it unpurgeable so the system cannot drop
    * it before it is saved. If the copy throws IOException, the frame is dropped. notify wakes a
    * SaverThread blocked in wait().
    */
   public void writePictureToArchive(byte[] yuvImage, int imgWidth, int imgHeight) {
      Frame frame = new Frame();
      frame.width = imgWidth;
      frame.height = imgHeight;
      try {
         frame.file = new MemoryFile(String.valueOf(System.currentTimeMillis()), yuvImage.length);
         frame.file.getOutputStream().write(yuvImage);
         frame.file.allowPurging(false);
      } catch (IOException e) {
         e.printStackTrace();
         if (frame.file != null)
            frame.file.close();
         return;
      }
      synchronized (mFrames) {
         mFrames.add(frame);
         mFrames.notify();
      }
   }

   private class Frame {
      MemoryFile file;
      int width;
      int height;
   }

   public int getFramesAmount() {
      return mFrameIndex;
   }

   public File getFramesFolder() {
      return mFramesFolder;
   }

   private class SaverThread extends Thread {
      private SaverThread() {
         super("SavingThread");
      }

      @Override
      public void run() {

         initFramesFolder();

         while (true) {
            if (isInterrupted()) {
               break;
            }
            Frame frame = null;
            synchronized (mFrames) {
               if (mFrames.size() > 0) {
                  frame = mFrames.remove(0);
               } else {
                  try {
                     // An empty queue blocks here until writePictureToArchive adds a frame; the
                     // loop then checks for interruption again before taking it.
                     mFrames.wait();
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                     // Catching InterruptedException clears the flag, so it is set again for the
                     // isInterrupted check at the top of the loop to stop it.
                     interrupt();
                  }
               }
            }
            if (frame != null) {
               // Encoding runs outside the lock, so the camera thread can keep queuing meanwhile.
               convertAndSave(frame.file, frame.width, frame.height);
               frame.file.close();
            }
         }
         Log.e("VideoRecorderActivity", "exited from while cycle");
         // Frames queued before the stop are still written, and the lock is held so none are added
         // during the drain.
         synchronized (mFrames) {
            if (mFrames.size() > 0) {
               for (Frame frame : mFrames) {
                  convertAndSave(frame.file, frame.width, frame.height);
                  frame.file.close();
               }
            }
         }
      }
   }

   public void convertAndSave(MemoryFile memoryFile, int imgWidth, int imgHeight) {
      byte[] yuvImage = new byte[memoryFile.length()];
      InputStream is = null;
      try {
         is = memoryFile.getInputStream();
         is.read(yuvImage);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (IOException e) {
               //ignore
            }
         }
         memoryFile.close();
         // will be released now
      }

      // Landscape frames are rotated to portrait and the sizes swapped, e.g. 640x480 becomes
      // 480x640.
      if (imgWidth > imgHeight) {
         yuvImage = rotateYuv(yuvImage, imgWidth, imgHeight);
         int tmp = imgWidth;
         imgWidth = imgHeight;
         imgHeight = tmp;
      }

      YuvImage image = new YuvImage(yuvImage, ImageFormat.NV21, imgWidth, imgHeight, null);
      DecimalFormat format = new DecimalFormat(FfmpegWrapper.IMAGE_PATTERN);

      // DecimalFormat "0000" pads the index to four digits: index 0 gives 0000.jpg, index 12 gives
      // 0012.jpg.
      File outFile = new File(mFramesFolder, format.format(mFrameIndex) + FfmpegWrapper.IMAGE_EXTENSION);
      FileOutputStream os = null;
      try {
         os = new FileOutputStream(outFile);
         image.compressToJpeg(
                 new Rect(0, 0, imgWidth, imgHeight),
                 70 /*quality*/,
                 os);
      } catch (IOException e) {
         // A frame that can't be written keeps neither the index nor the thumbnail.
         e.printStackTrace();
         return;
      } finally {
         if (os != null) {
            try {
               os.close();
            } catch (IOException e) {
               //ignore
            }
         }
      }
      // The first frame that writes successfully becomes the thumbnail.
      if (mThumbnail == null) {
         mThumbnail = outFile;
      }
      mFrameIndex++;
   }

   /**
    * Rotates an NV21 frame 90 degrees clockwise; the result is height wide and width tall, with
    * the same byte count, width*height*3/2, e.g. 460800 for 640x480.
    */
   private byte[] rotateYuv(byte[] original, int width, int height) {
      byte[] out = new byte[width * height * 3 / 2];
      int pos = 0;
      // Each source column i, read from the bottom row up, becomes output luma row i.
      for (int i = 0; i < width; i++) {
         for (int j = height - 1; j >= 0; j--) {
            out[pos] = original[j * width + i];
            pos++;
         }
      }

      // The interleaved chroma plane is filled from its last byte backward, one byte pair per
      // step, so each pair keeps its byte order.
      pos = width * height * 3 / 2 - 1;
      for (int i = width - 1; i > 0; i -= 2) {
         for (int j = 0; j < height / 2; j++) {
            out[pos] = original[width * height + j * width + i];
            --pos;
            out[pos] = original[width * height + j * width + (i - 1)];
            --pos;
         }
      }
      return out;
   }


   public Thread getSavingThread() {
      return new SaverThread();
   }

   public File getThumbnail() {
      return mThumbnail;
   }
}
