/*
 * Builds a video from a folder of numbered frames, plus an optional audio track, on a background
 * thread. doInBackground first waits for mNeedJoin, if given, to end, then calls
 * FfmpegWrapper.mergeImagesToVideo. onPostExecute then runs mPostTask on the UI thread and closes
 * the progress dialog. The dialog is shown only if showProgressDialog and setActivity were both
 * called before execute.
 */
package com.caldalio.scoutcam.videotool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

public class ExportAsyncTask extends AsyncTask {

   private ProgressDialog mDialog;
   private Activity mActivity;
   private Runnable mPostTask;
   private boolean mNeedShowProgressDialog = false;
   private String mDialogTitle;
   private String mDialogText;
   private String mAudioTrack;
   private Thread mNeedJoin;
   private static final String TAG = ExportAsyncTask.class.getSimpleName();

   private final String mFrameRate;
   private final String mInputDir;
   private final String mOutVideo;

   public ExportAsyncTask(int frameRate, String inputDir, String outVideo, String audioTrack, Thread needJoin, Runnable postTask) {
      DecimalFormat format = new DecimalFormat("##.####");
      // An int formats with no fraction, e.g. 25 gives "25"; any comma becomes a dot before the
      // value is passed on as "25/1".
      mFrameRate = format.format(frameRate).replaceAll(",", ".");
      mPostTask = postTask;
      mInputDir = inputDir;
      mOutVideo = outVideo;
      mAudioTrack = audioTrack;
      mNeedJoin = needJoin;
      Log.e(TAG, "FORMATTED RATE = " + mFrameRate);
   }

   /**
    * Call again after the activity is recreated. The dialog tied to the old activity is dismissed
    * and, while the export runs, shown again for the new one.
    */
   public void setActivity(Activity activity) {
      if (mDialog != null)
         dismissProgress();
      mActivity = activity;
      // dismissProgress leaves mDialog set, so a dialog is recreated for the new activity only if
      // one existed before.
      if (mDialog != null && getStatus() == Status.RUNNING)
         showProgress();
   }

   public void showProgressDialog(String title, String text) {
      mNeedShowProgressDialog = true;
      mDialogTitle = title;
      mDialogText = text;
   }

   private void showProgress() {
      if (mDialog != null)
         mDialog.dismiss();
      // Each dialog is bound to the activity current at that time and cannot be cancelled, so it
      // stays until onPostExecute or setActivity dismisses it.
      mDialog = new ProgressDialog(mActivity);
      mDialog.setMessage(mDialogText);
      mDialog.setTitle(mDialogTitle);
      mDialog.setCancelable(false);
      mDialog.show();
   }

   private void dismissProgress() {
      if (mDialog != null)
         mDialog.dismiss();
   }

   @Override
   protected void onPreExecute() {
      if (mActivity != null && mNeedShowProgressDialog)
         showProgress();
   }

   @Override
   protected void onPostExecute(Object o) {
      // mPostTask must be non-null; it runs before the dialog is dismissed.
      mPostTask.run();
      if (mDialog != null)
         dismissProgress();
   }

   @Override
   protected Object doInBackground(Object... params) {
      if (mNeedJoin != null) {
         try {
            mNeedJoin.join();
         } catch (InterruptedException e) {
            // If interrupted while waiting, the merge still goes ahead.
            e.printStackTrace();
         }
      }

      FfmpegWrapper ffmpeg = new FfmpegWrapper();
      File out = new File(mOutVideo);
      File audio = mAudioTrack != null ? new File(mAudioTrack) : null;
      ffmpeg.mergeImagesToVideo(mFrameRate + "/1", new File(mInputDir), out, audio);
      return null;
   }

}
