/*
 * Loads the native library "handler" at class initialisation and exposes one native command call.
 */
package com.caldalio.scoutcam.ffmpeg;

public class FfmpegNativeHandler {
    
   static{
       System.loadLibrary("handler");
   }
   
   public native int executeFfmpegCommand(String[] args);
}
