package com.caldalio.scoutcam.videotool;

import com.caldalio.scoutcam.ffmpeg.FfmpegNativeHandler;
import com.caldalio.scoutcam.utils.FileManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class FfmpegWrapper {

   public static final String OVERWRITE_WITHOUT_ASKING = "-y";
   public static final String INPUT_PATTERN = "%04d.jpg";
   public static final String CODEC_NAME = "mpeg4";
   /**
    * This DecimalFormat pattern pads to four digits, e.g. 12 gives "0012". It must stay in step
    * with INPUT_PATTERN "%04d.jpg" so ffmpeg finds every frame.
    */
   public static final String IMAGE_PATTERN = "0000";
   public static final String IMAGE_EXTENSION = ".jpg";
   public static final String FRAME_RATE = "-r";
   public static final String INPUT_DIR = "-i";
   public static final String CODEC = "-vcodec";
   public static final String VERBOSE = "-verbose";
   public static final String FILTER = "-vf";
   public static final String ROTATE = "transpose=";
   public static final String AUDIO_CODEC = "-acodec";
   public static final String AUDIO_RATE = "-ar";
   public static final String AUDIO_FORMAT = "-f";
   public static final String MP_3 = "mp3";
   public static final String WAV  = "wav";
   public static final int CLOCKWISE = 1;
   public static final int COUNTER_CLOCKWISE = 2;

   private FfmpegNativeHandler mFfmpeg = new FfmpegNativeHandler();


/*
      options:
      -r frame rate
      -i input
      -vcodec video codec
      -acodec audio codec
      -ar   audio sample rate
      -f  format
      -y don't ask for overwrite
      -vf video filter, e.g. transpose=1 - 90 degrees CW rotation
*/


   public void mergeImagesToVideo(String frameRate, File inputDir, File outputVideo, File audioFile) {
      // Builds "-verbose -y -r <rate> -i <dir>/%04d.jpg [-i <audio>] -vcodec mpeg4 <out>". -r must
      // come before the image input to set its frame rate, and the output path must come last.
      List<String> options = new LinkedList<String>();
      options.add(VERBOSE);
      options.add(OVERWRITE_WITHOUT_ASKING);
      options.add(FRAME_RATE);
      options.add(frameRate);
      options.add(INPUT_DIR);
      options.add(getInputDir(inputDir.getAbsolutePath()));
      // The audio track is added as a second input.
      if (audioFile != null) {
         options.add(INPUT_DIR);
         options.add(audioFile.getAbsolutePath());
      }
      options.add(CODEC);
      options.add(getCodecName());
      options.add(outputVideo.getAbsolutePath());

      String[] optionsArray = new String[options.size()];
      mFfmpeg.executeFfmpegCommand(options.toArray(optionsArray));
   }


   private static String getInputDir(String path) {
      return path + File.separator + INPUT_PATTERN;
   }

   private static String getCodecName() {
      return CODEC_NAME;
   }

   /**
    * Encodes to mp3 at 22050 Hz in an mp3 container ("-f mp3"). The output is a fixed temp/out.mp3
    * that each call overwrites. The path is returned whether or not ffmpeg succeeded.
    */
   public File threegpToMp3(File threegpFile) {
      List<String> options = new LinkedList<String>();
      options.add(OVERWRITE_WITHOUT_ASKING);
      options.add(INPUT_DIR);
      options.add(threegpFile.getAbsolutePath());
      options.add(AUDIO_CODEC);
      options.add(MP_3);
      options.add(AUDIO_RATE);
      options.add("22050");
      options.add(AUDIO_FORMAT);
      options.add(MP_3);

      File outputFile = new File(FileManager.getTempDir(), "out.mp3");
      options.add(outputFile.getAbsolutePath());

      String[] optionsArray = new String[options.size()];
      mFfmpeg.executeFfmpegCommand(options.toArray(optionsArray));

      return outputFile;
   }

   /**
    * rotateParam is CLOCKWISE (1) or COUNTER_CLOCKWISE (2), used as transpose=<n>. The first frame,
    * "0001.jpg", is rotated into a temp file that then replaces it, as ffmpeg can't write the file
    * it reads.
    */
   public void rotateImage(File imageDir, int rotateParam) {
      File image = new File(imageDir, new DecimalFormat(IMAGE_PATTERN).format(1) + IMAGE_EXTENSION);
      File rotated = new File(FileManager.getTempDir(), image.getName());
      String[] cmd = {
              OVERWRITE_WITHOUT_ASKING,
              INPUT_DIR,
              image.getAbsolutePath(),
              FILTER,
              ROTATE+rotateParam,
              rotated.getAbsolutePath()
      };
      if (mFfmpeg.executeFfmpegCommand(cmd) == 0)
         rotated.renameTo(image);
   }
}
