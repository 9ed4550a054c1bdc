package com.caldalio.scoutcam.videoedit;

import android.os.Handler;
import android.util.Log;

import com.caldalio.scoutcam.model.TimeMoment;
import com.caldalio.scoutcam.utils.ScalingTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PictureHandler  {
	
	public static final int EXPORT_EDITED_FRAMES_ERROR = 100;

	public static final int EXPORT_EDITED_FRAMES_OK = 101;
	
	public static final String TAG = "PictureHandler";
	
	private int exportError = 0;
	
	/**
	 * Path to the .zip file with video, taken in FPS mode
	 */
	private String path;
	
	/**
	 * This becomes null after clearLoadedFrames, or after a failed reload that had frames.
	 * getFrame and getFrameAmount treat null as empty.
	 */
	private LinkedList<byte[]> frames = new LinkedList<byte[]>();
	/**
	 * Scaling tool to scale loaded images and draws
	 */
	private ScalingTool scaleTool = new ScalingTool();
	/**
	 * Flag to ensire that min 1 frame is present and all loaded
	 */
	private boolean isLoaded;
	/**
	 * Length of current recorded fps video
	 */
	private long recordLenght;

	/**
	 * Loads frame picture data from archive to RAM, 
	 * preparing for usage
	 * @param path Path to the .zip archive
	 */
	public void openFile(String path) {
		this.path = path;
		// loading runs in the calling thread
		new VideoLoader().run();
	}
	
	/**
	 * Clears loaded frames from memory
	 */
	public void clearLoadedFrames() {
		if (frames != null) {
			frames.clear();
			frames = null;
		}
	}
	
	public void setDisplayingAreaSizes(int width, int height) {
	}
	
	/**
	 * getFrameRate divides the frame count by this value, so its unit sets the unit of the rate.
	 * For example, 150 frames over 10 gives 15.
	 */
	public void setRecordLenght(long time) {
		recordLenght = time;
	}
	
	private static String lastEditedVideoPath;
	
	/**
	 * Path to the last saved video
	 * @return String path
	 */
	public static String getLastEditedVideoPath() {
		return lastEditedVideoPath;
	}
	
	private ZipOutputStream editedOutput;
	private FileOutputStream fos;
	/**
	 * Starts export of edited video frames in a separate thread
	 * @param drawAreaH Height of view, where user displays video
	 * @param drawAreaW Width of view, where user displays video
	 * @param responseHandler Object, which listens answer on command of saving
	 * @param drawHistory History of image changes
	 * @param wrapper FFmpeg wrapper
	 */
	public void saveEditedVideoFrames(int drawAreaH, int drawAreaW, Handler responseHandler,
			List<TimeMoment> drawHistory, FFmpegWrapper wrapper) {
		new EditedFramesExporter(drawAreaH, drawAreaW, responseHandler, drawHistory, wrapper).start();
	}
	
	private class EditedFramesExporter extends Thread {
		
		int drawingAreaHeight;
		int drawingAreaWidth;
		Handler resultHandler;
		List<TimeMoment> drawHistory;
		FFmpegWrapper ffmpeg;

		public EditedFramesExporter(int drawAreaH, int drawAreaW, 
				Handler responseHandler, List<TimeMoment> drawHistory,
				FFmpegWrapper wrapper) {
			this.drawingAreaHeight = drawAreaH;
			this.drawingAreaWidth = drawAreaW;
			this.resultHandler = responseHandler;
			this.drawHistory = drawHistory;
			this.ffmpeg = wrapper;
		}

		@Override
		public void run() {
		}

	}

	/**
	 * Constructs output file
	 * @return File where place output
	 */
	private File getEditedOutputFile() {
		return null;
	}

	/**
	 * Generates name of edited video with timestamp current time
	 * @return
	 */
	private String getEditedFileName() {
		// Fields run from largest to smallest, so names sort in time order. With one-second
		// resolution, two calls in the same second give the same name. Default locale and time
		// zone apply.
		SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date time = new Date(System.currentTimeMillis());
		return format.format(time);
	}

	/**
	 * Flushes and closes output of edited frames, ignoring errors
	 */
	private void stopEditFramesRecord() {
		// fos is flushed first. Closing editedOutput also closes the stream it wraps. Errors are
		// ignored.
		try {
			if (fos != null) {
				fos.flush();
			}
			if (editedOutput != null) {
				editedOutput.close();
			}
		} catch (IOException e) { }
	}
	
	/**
	 * Return some frame from loaded data
	 * @param frameNumber Ordered number of returning frame
	 * @return Image to display to user
	 */
	public byte[] getFrame(int frameNumber) {
		byte[] result = null;
		
		if (frames != null) {
			// An out-of-range index returns null instead of throwing.
			if (frameNumber >= 0 && frameNumber < frames.size()) {
				result = frames.get(frameNumber);
			}
		}
		return result;
	}
	
	/**
	 * Returns frames per second
	 * @return frames per second
	 */
	public double getFrameRate() {
		// A zero length returns 0 to avoid dividing by zero, and no loaded frames return 0 too.
		if (recordLenght == 0 || frames == null) {
			return 0;
		} else {
			return frames.size() / ((double) recordLenght);
		}
	}
	
	/**
	 * Get time duration of video
	 * @return video duration
	 */
	public double getVideoLength() {
		return recordLenght;
	}
	
	/**
	 * Provides size of list of recorded frames
	 * @return Amount of frames
	 */
	public int getFrameAmount() {
		int result = 0;
		
		if (frames != null) {
			result = frames.size();
		}
		
		return result;
	}
	
	/**
	 * Compute the percentage of video, which was already loaded into RAM
	 * @return Percentage of video loading
	 */
	public int getVideoLoadingProgress() {
		// Loading is all-or-nothing, so only 0 or 100 is ever reported.
		if (isLoaded) {
			return 100;
		} else {
			return 0;
		}
	}
	
	/**
	 * Does nothing
	 * @param angle Rotaion angle from original one
	 */
	public void setVideoTransformationAngle(int angle) {
		
	}
	
	/**
	 * Get time stamp of first frame
	 * @return Time stamp of the first frame
	 */
	public double getFirstFrameStamp() {
		return 0;
	}

	/**
	 * Return time of element processing
	 * @return time of element processing
	 */
	public double getTimeForOneFrame() {
		// If getFrameRate returns 0, double division yields Infinity, not an exception.
		return 1 / getFrameRate();
	}
	
	/**
	 * Returns first image (usually - preview) from video on the given path to the .zip
	 * @param videoPath Path to .zip with video inside
	 * @return Preview of video
	 */
	public byte[] getVideosFirstFrame(String videoPath) {
		byte[] image = null;
		
		ZipInputStream input = null;
		try {
			input = new ZipInputStream(
					new FileInputStream(new File(videoPath)));
			// taking the first available entity
			ZipEntry entry = input.getNextEntry();
			// Only the first entry is read. Returns null for an empty archive or a read error.
			if (entry != null) {
				ByteArrayOutputStream anyFrame = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int len = 0;
				// read returns -1 at the end of the current entry, not of the archive.
				while ((len = input.read(buffer)) != -1) {
					anyFrame.write(buffer, 0, len);
				}
				image = anyFrame.toByteArray();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Can't open file " + videoPath);
		} catch (IOException e) {
			Log.e(TAG, "Can't read entity!");
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) { }
		}
		
		return image;
	}
	
	/**
	 * Internal loading manager
	 *
	 */
	private class VideoLoader extends Thread {

		@Override
		public void run() {
			// Stays false on any failure, including a partial read that leaves some frames loaded.
			isLoaded = false;
			// clearing previously loaded infromation
			if (frames != null && frames.size() > 0) {
				frames.clear();
				frames = null;
			}
			ZipInputStream input = null;
			
			try {
				input = new ZipInputStream(
							new FileInputStream(new File(path)));
				// The new list is created only after the archive opened.
				frames = new LinkedList<byte[]>();
				System.gc();
				ZipEntry entry = null;
				while ((entry = input.getNextEntry()) != null) {
					ByteArrayOutputStream anyFrame = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					int len = 0;
					// Each archive entry becomes exactly one frame, read 8 KB at a time.
					while ((len = input.read(buffer)) != -1) {
						anyFrame.write(buffer, 0, len);
						// write maximum 8 Kb
					}
					// offer appends at the tail, so frame indexes follow archive order.
					frames.offer(anyFrame.toByteArray());
				}
				isLoaded = true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Can't open file " + path);
			} catch (IOException e) {
				Log.e(TAG, "Can't read entity!");
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) { }
			}
		}
	}
}
