package com.caldalio.scoutcam.videotool;

import java.io.File;

/**
 * Source of frame files for playback and export. Positions are frame indices.
 */
public interface ImageProvider {

   /**
    * Starts playback
    */
   void play();

   void pause();

   int getFramesLength();

   void setPlayListener(PlayListener listener);

   int getFrameRate();

   /**
    * 1 - video will be played with normal fps
    * 2 - play every next second frame
    * @param frameStep
    */
   void setPlayStep(int frameStep);

   int getPlayStep();

   void setFrameRate(int fps);

   /**
    * Returns the frame file for the current position.
    */
   File nextBitmapFile();

   File getOutputDir();

   String nextName();

   boolean hasNextBitmap();

   /**
    *
    * @param offset
    * @return position after seeking
    */
   int seekBy(int offset);

   /**
    *
    * @param position
    * @return position after seeking
    */
   int seekTo(int position);

}
