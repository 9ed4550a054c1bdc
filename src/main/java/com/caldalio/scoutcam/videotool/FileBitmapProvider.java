/*
 * Plays back a video stored as a folder of numbered image files. The files are sorted by the
 * number before the first dot. A caller polls nextBitmapFile, which, while playing, moves ahead by
 * mPlayStep for every frame period elapsed on the wall clock. Seeking clamps the position and
 * marks the state invalid, so the next poll also reports the new frame to the PlayListener.
 * nextName gives sequential names for files in the output folder.
 */
package com.caldalio.scoutcam.videotool;

import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.utils.FileManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

public class FileBitmapProvider implements ImageProvider {

   private final File mOutDir;
   private final File[] mFiles;
   private boolean mPlaying = false;
   private volatile long mNextFrameAt;  // time in ms when the next frame is due
   private PlayListener mPlayListener;
   private int mPlayStep = 1;
   private volatile int mFrameRate;
   private int mFileIterator;
   private boolean mInvalid;
   private File mLastGivenFile;
   private int mNameCounter;


   public FileBitmapProvider(Video videoToEdit) {
      mFrameRate = videoToEdit.getFps();
      File videoFilesDir = new File(videoToEdit.getFilePath());
      mFiles = videoFilesDir.listFiles();
      Arrays.sort(mFiles, new Comparator<File>() {
         @Override
         public int compare(File lhs, File rhs) {
            // Every file name must begin with an integer before its first dot, e.g. 0012.jpg sorts
            // as 12; anything else makes parseInt throw.
            int first = Integer.parseInt(lhs.getName().split("\\.")[0]);
            int second = Integer.parseInt(rhs.getName().split("\\.")[0]);
            return first < second ? -1 : 1;
         }
      });
      File out = FileManager.getVideoDir();
      mOutDir = new File(out, videoToEdit.getTitle()+ System.currentTimeMillis());
   }

   @Override
   public void play() {
      if (mNextFrameAt == 0) mNextFrameAt = System.currentTimeMillis()-1;
      mPlaying = true;
      if (mPlayListener != null) mPlayListener.onStart(mFiles.length, mFileIterator);
      // The schedule restarts from now, so time spent paused is not caught up as a burst of
      // skipped frames.
      mNextFrameAt = System.currentTimeMillis();
   }


   @Override
   public void pause() {
      mPlaying = false;
      if (mPlayListener != null) mPlayListener.onPause(mFileIterator);
   }

   @Override
   public int getFramesLength() {
      return mFiles.length;
   }

   @Override
   public void setPlayListener(PlayListener playListener) {
      mPlayListener = playListener;
   }

   @Override
   public int getFrameRate() {
      return mFrameRate;
   }

   @Override
   public void setPlayStep(int playStep) {
      mPlayStep = playStep;
   }

   @Override
   public int getPlayStep() {
      return mPlayStep;
   }

   @Override
   public void setFrameRate(int frameRate) {
      // Values of zero or below become 1, keeping 1000/mFrameRate from dividing by zero.
      mFrameRate = frameRate <= 0 ? 1 : frameRate;
      invalidate();
   }

   @Override
   public File nextBitmapFile() {
      if (mLastGivenFile == null)
         mLastGivenFile = mFiles[mFileIterator];
      if (mPlaying || mInvalid) {
         computeCurrentFrame();
         mLastGivenFile = mFiles[mFileIterator];
         if (mPlayListener != null) {
            mPlayListener.onProgress(mFileIterator);
            // Fires on every poll that lands on an end; while play stays clamped at the last
            // frame, onLastFrame repeats on each call.
            if (mFileIterator == mFiles.length-1)
               mPlayListener.onLastFrame(mFileIterator);
            else if (mFileIterator == 0)
               mPlayListener.onFirstFrame();

         }
         mInvalid = false;
      }
      return mLastGivenFile;
   }

   private synchronized void computeCurrentFrame() {
      if (mPlaying) {
         long current = System.currentTimeMillis();
         if (current >= mNextFrameAt) {
            // One step of mPlayStep per elapsed period; e.g. at 25 fps (40 ms) and 100 ms late, it
            // steps three times and the next frame falls due 20 ms ahead.
            while (mNextFrameAt <= current) {
               mNextFrameAt += (1000/mFrameRate);
               seekBy(mPlayStep);
            }
         }
      }
   }

   private void invalidate() {
      mInvalid = true;
   }


   @Override
   public File getOutputDir() {
      return mOutDir;
   }

   @Override
   public synchronized boolean hasNextBitmap() {
      return true;
   }

   @Override
   public String nextName() {
      DecimalFormat df = new DecimalFormat(FfmpegWrapper.IMAGE_PATTERN);
      // Pre-increment makes the first name 0001.jpg, then 0002.jpg.
      return df.format(++mNameCounter)+FfmpegWrapper.IMAGE_EXTENSION;
   }

   @Override
   public int seekBy(int offset) {
      return seekTo(mFileIterator + offset);
   }

   @Override
   public int seekTo(int position) {
      int lastPos = mFileIterator;
      // Clamped into 0..length-1, e.g. with 10 files 12 becomes 9 and -3 becomes 0.
      position = position < 0 ? 0 : position >= mFiles.length ? mFiles.length-1 : position;
      mFileIterator = position;
      if (lastPos != mFileIterator)
         invalidate();
      return mFileIterator;
   }
}
