package com.caldalio.scoutcam.videotool;

import android.media.MediaRecorder;

import com.caldalio.scoutcam.utils.FileManager;

import java.io.File;
import java.io.IOException;

public class AudioManager {

   private MediaRecorder mMediaRecorder;
   private File mOutFile;

   public static final String TEMP_AUDIO_NAME = "temp_audio.3gp";

   /**
    * Records from the mic as AMR-NB in 3GPP to a fixed temp_audio.3gp, so each recording
    * overwrites the last. The output format is set before the encoder, as MediaRecorder requires.
    * Returns false, with the recorder released, if prepare throws IOException.
    */
   public boolean prepare() {
      mMediaRecorder = new MediaRecorder();
      mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      mOutFile = new File(FileManager.getAudioDir(), TEMP_AUDIO_NAME);
      mMediaRecorder.setOutputFile(mOutFile.getAbsolutePath());
      mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

      try {
         mMediaRecorder.prepare();
      } catch (IOException e) {
         mMediaRecorder.release();
         return false;
      }
      return true;
   }

   public void start() {
      if (mMediaRecorder == null)
         throw new IllegalStateException("You should call AudioManager.prepare method first.");
      mMediaRecorder.start();
   }

   /**
    * The recorder is released, so prepare must be called again before the next start.
    */
   public File stop() {
      mMediaRecorder.stop();
      mMediaRecorder.release();
      return mOutFile;
   }
}
