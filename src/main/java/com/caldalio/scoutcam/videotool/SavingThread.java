/*
 * Writes the frames of a recording to numbered files in the provider's output directory on a
 * low-priority background thread. put() compresses each frame to JPEG into a MemoryFile queue and
 * reserves an empty file named by the current time, and run() drains the queue into those files in
 * the same order, all under the mBitmaps lock. stopRecording() ends the loop. The thread then
 * writes what is left and calls normalizeFrameRate, which pads gaps with copies and renames every
 * file through the provider. getThumbnail returns null until that last step sets it.
 */
package com.caldalio.scoutcam.videotool;

import android.graphics.Bitmap;
import android.os.MemoryFile;

import com.caldalio.scoutcam.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SavingThread extends Thread {

  private static final String TAG = SavingThread.class.getSimpleName();
  /**
   * Pending JPEG frames, oldest first: put appends at the end and run pops from the front.
   */
  private final LinkedList<MemoryFile> mBitmaps = new LinkedList<>();
  /**
   * Capture time of each frame, index for index with mFiles; normalizeFrameRate measures each
   * frame's delay from the first entry.
   */
  private final List<Long> mTimeMoments = new ArrayList<>();
  /**
   * Empty files reserved by put, in capture order; save fills the one at mFilesPosition.
   */
  private final List<File> mFiles = new ArrayList<>();
  private final File mOutPath;
  private Boolean mRecording = false;
  /**
   * Volatile because safeExit and stopRecording set it from other threads while run polls it.
   */
  private volatile boolean mNeedExit = false;
  private ImageProvider mImageProvider;
  /**
   * Index of the next reserved file to fill. It advances once per saved frame, which keeps the
   * queue and mFiles paired because put grows both together.
   */
  private int mFilesPosition = 0;
  private File mThumbnail;
  private float mFrameRate;

  public SavingThread(ImageProvider imageProvider, float frameRate) {
    super(TAG);
    mFrameRate = frameRate;
    setPriority(MIN_PRIORITY);
    mImageProvider = imageProvider;
    mOutPath = mImageProvider.getOutputDir();
  }

  @Override
  public void run() {
    // Frames are taken only while recording. Otherwise the thread sleeps on mBitmaps until put(),
    // startRecording(), stopRecording() or safeExit() calls notify.
    while (!mNeedExit) {
      synchronized (mBitmaps) {
        if (mRecording && !mBitmaps.isEmpty())
          save(mBitmaps.pop());
        else {
          try {
            mBitmaps.wait();
          } catch (InterruptedException ignore) {
          }
        }
      }
    }
    synchronized (mBitmaps) {
      // Frames still queued when the loop ends are written here, in queue order, before
      // normalization reads the directory.
      for (MemoryFile bitmapFile : mBitmaps) {
        save(bitmapFile);
      }
    }
    normalizeFrameRate();
  }

  private void normalizeFrameRate() {
    if (mTimeMoments.isEmpty())
      return;
    long startTime = mTimeMoments.get(0);
    //scan for possible problems with frame rate
    int size = mFiles.size();
    // At the 12 fps the drawer passes in, one frame slot is 1000 / 12 ≈ 83.3 ms.
    float msPerFrame = 1000F / mFrameRate;
    int copiedFiles = 0;
    for (int i = 1; i < size; i++) {
      Long timeMoment = mTimeMoments.get(i);
      File file = mFiles.get(i);
      long delay = timeMoment - startTime;
      // Slot index the frame should hold by its timestamp. Example at 12 fps: frame 1 taken 250 ms
      // after frame 0 gives shouldPass 3, so j runs 1 and 2 and two copies are made; copiedFiles 2
      // then moves the next frame's starting slot to 4.
      int shouldPass = (int) (delay / msPerFrame);
      long name = Long.parseLong(file.getName());
      for (int j = i + copiedFiles; j < shouldPass; j++) {
        // Copies take the next millisecond names after the original, so the numeric sort below
        // places them right behind it.
        name++;
        File copyFile = new File(file.getParentFile(), Long.toString(name));
        try {
          copyFiles(file, copyFile);
        } catch (IOException e) {
          e.printStackTrace();
        }
        copiedFiles += 1;
      }
    }
    // Every file in the directory is sorted by its numeric name and renamed in that order through
    // the provider; the directory must hold only numerically named files, or parseLong throws.
    File[] files = mOutPath.listFiles();
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File lhs, File rhs) {
        long llhs = Long.parseLong(lhs.getName());
        long lrhs = Long.parseLong(rhs.getName());
        return llhs < lrhs ? -1 : 1;
      }
    });
    for (File file : files) {
      File newFile = new File(file.getParent(), mImageProvider.nextName());
      file.renameTo(newFile);
      // The first file in sorted order, i.e. the earliest frame, becomes the thumbnail.
      if (mThumbnail == null) {
        mThumbnail = newFile;
      }
    }
  }

  private void copyFiles(File fileIn, File fileOut) throws IOException {
    FileInputStream in = new FileInputStream(fileIn);
    FileOutputStream out = new FileOutputStream(fileOut);
    int read;
    byte[] buffer = new byte[1024];
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    in.close();
    out.close();
  }

  public void put(final Bitmap bitmap) {
    synchronized (mBitmaps) {
      // A frame that comes after stopRecording is not part of the recording.
      if (!mRecording)
        return;
      // The frame is compressed at quality 100 into a MemoryFile sized exactly to the JPEG, and
      // purging is disabled so the system cannot drop its contents before save reads them.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
      MemoryFile memoryFile;
      OutputStream out = null;
      try {
        memoryFile = new MemoryFile(String.valueOf(System.currentTimeMillis()), bos.size());
        memoryFile.allowPurging(false);
        out = memoryFile.getOutputStream();
        out.write(bos.toByteArray());
        mBitmaps.add(memoryFile);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // An empty file named by the current time reserves this frame's place in the order; save
      // writes into it later and normalizeFrameRate sorts by these names.
      File outFile = new File(mImageProvider.getOutputDir(), Long.toString(System.currentTimeMillis()));
      try {
        outFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
      mFiles.add(outFile);
      // The timestamp is taken after compression, so it marks when the frame was queued rather
      // than when it was drawn.
      mTimeMoments.add(System.currentTimeMillis());
      mBitmaps.notify();
    }
  }

  /**
   * Writes one queued frame into the next reserved file and closes the MemoryFile in every case,
   * releasing its memory. Callers hold the mBitmaps lock, so put waits meanwhile.
   */
  private void save(MemoryFile memoryBitmap) {
    FileOutputStream out = null;
    InputStream in = null;
    try {
      out = new FileOutputStream(mFiles.get(mFilesPosition++));
      in = memoryBitmap.getInputStream();
      AppUtils.copyStreams(in, out);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignore) {
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {
        }
      }
      memoryBitmap.close();
    }
  }

  public File getThumbnail() {
    return mThumbnail;
  }

  public void safeExit() throws IOException {
    mNeedExit = true;
    synchronized (mBitmaps) {
      mBitmaps.notify();
    }
  }

  public void startRecording() {
    // The output directory must exist before put creates files in it.
    mOutPath.mkdirs();
    if (!mRecording) {
      synchronized (mBitmaps) {
        mRecording = true;
        mBitmaps.notify();
      }
    }
  }

  public void stopRecording() {
    if (mRecording) {
      // Setting mNeedExit as well makes run leave its loop, write the rest of the queue and
      // normalize, so stopping a recording also ends this thread.
      mNeedExit = true;
      synchronized (mBitmaps) {
        mRecording = false;
        mBitmaps.notify();
      }
    }
  }

  public boolean isRecording() {
    return mRecording;
  }
}
