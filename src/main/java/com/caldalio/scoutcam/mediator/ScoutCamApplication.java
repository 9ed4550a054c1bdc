/*
 * Application subclass that stores the application context in a static field when created and
 * holds one PictureHandler for other components to share. It also names the native folder and the
 * shared library files as constants.
 */
package com.caldalio.scoutcam.mediator;

import android.app.Application;
import android.content.Context;

import com.caldalio.scoutcam.videoedit.PictureHandler;

public class ScoutCamApplication extends Application {
	
	/**
	 * Null until setInitedLibrary is called.
	 */
	private PictureHandler initedLibrary;
	
	public final static String NATIVE_LIBRARIES_FOLDER = "native";
	
	public final static String FAAC_NAME = "libfaac.so.0";
	
	public final static String AV_FORMAT_NAME = "libavformat.so.54";
	
	public final static String AV_CODEC_NAME = "libavcodec.so.54";
	
	public final static String AV_UTIL_NAME = "libavutil.so.52";
	
	public final static String SW_SCALE_NAME = "libswscale.so.2";
	
	/**
	 * Null until onCreate runs, so getContext returns null to any caller that runs earlier.
	 */
	private static Context appContext;
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    appContext = getApplicationContext();
	}

	public void setInitedLibrary(PictureHandler initedLibrary) {
		this.initedLibrary = initedLibrary;
	}
	
	public PictureHandler getInitedLibrary() {
		return initedLibrary;
	}
	
	public static Context getContext() {
	    return appContext;
	}
}
