package com.caldalio.scoutcam.videoedit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caldalio.scoutcam.ffmpeg.FfmpegNativeHandler;
import com.caldalio.scoutcam.utils.AudioRecordManager;
import com.caldalio.scoutcam.utils.Constants;
import com.caldalio.scoutcam.utils.FileManager;

import java.io.File;
import java.util.Arrays;

/**
 * Wraps some useful commands of FFmpeg pre-compiled library and provides co-working with current app
 */
@Deprecated
public class FFmpegWrapper {

	/**
	 * Sent as the payload of EDITED_VIDEO_EXPORT_OK when AUDIO_MERGING_FINISHED is handled.
	 */
	private String pathToLastReadyVideo;
	/**
	 * Used as the output file of the picture merge. FFmpeg takes the last plain argument as the
	 * output path.
	 */
	private String pathToLastMuteVideo;
	/**
	 * Message codes shared by exportWorkingHandler and the requester. They must stay distinct.
	 */
	public static final int EDITED_VIDEO_EXPORT_OK = 3;
	public static final int VIDEO_MERGING_FINISHED = 1;
	private final int PREVIEW_SCALED = 5;
	private final int PREVIEW_ROTATED = 6;
	public static final int AUDIO_MERGING_FINISHED = 2;
	public static final int ERROR_DURING_FFMPEG_USING = -1;
	public static final int PREVIEW_PICTURE_READY = 4;

	// some FFmpegs commands
	/**
	 * input file
	 */
	private final String INPUT_ATR = "-i"; 
	/**
	 * File fps
	 */
	private final String FPS_ATR = "-r"; 
	/**
	 * Video codec
	 */
	private final String VCODEC_ATR = "-vcodec"; 
	/**
	 * Audio codec
	 */
	private final String ACODEC_ATR = "-acodec"; 
	/**
	 * All possible info about processing will be shown
	 */
	private final String DEBUG_ATR = "-verbose"; 
	/**
	 * Make changes on each frame
	 */
	private final String VIDEO_CHANGING_ATR = "-vf"; 
	/**
	 * Enabling experimental add-ons
	 */
	private final String EXPERIMENTAL_TAG = "-strict";
	/**
	 * Needs for enabling experimental features
	 */
	private final String EXPERIMENTAL_FEATURE = "experimental"; 
	/**
	 * During muxing audio and video use shortest of input streams instead of longest one
	 */
	private final String SHORTEST_OPTION = "-shortest";
	/**
	 * Reducing output preview image resolution
	 */
	private final String SCALE_PARAM = "scale=128:-1";
	/**
	 * Reducing resolution for real-time editing
	 */
	private final String EDITED_SCALE_PARAM = "scale=96:-1"; 
	/**
	 * 90 degrees videos/frames rotation
	 */
	private final String ROTATION_PARAM = "transpose=1";
	/**
	 * be default on overwriting we ask for confirmation, here i wanna overwrite
	 */
	private final String IGNORE_ATTRIBUTE = "-y";
	/**
	 * All muted video will have this attribute, means "video without sound"
	 */
	private final String MUTE_VIDEO_ATR = "_mute";
	/**
	 * All ready to use video will have this attribute
	 */
	private final String READY_VIDEO_ATR = "_r";
	/**
	 * temporary video file (for video-audio muxing) will have this attribute 
	 */
	private final String TEMPORARY_VIDEO_NAME = "temp";

	/**
	 * System library wrapper
	 */
	private FfmpegNativeHandler ffmpeg; 

	/**
	 * Sends response of export results back to requester
	 */
	private Handler responseHandler; 

	/**
	 * Handles all responses from operations of exporting edited video
	 */
	private Handler exportWorkingHandler = new Handler() {

		// Every branch dereferences responseHandler, so setResponseHandler must be called before
		// any task posts here. PREVIEW_SCALED has no case and is dropped; PREVIEW_ROTATED means the
		// preview is ready.
		@Override
		public void handleMessage(Message msg) {
			// An error is forwarded and stops the chain, so no follow-up step runs for it.
			if (msg.what == ERROR_DURING_FFMPEG_USING) {
				responseHandler.obtainMessage(ERROR_DURING_FFMPEG_USING).sendToTarget();
				return;
			}
			switch (msg.what) {
			// The FFmpeg return code travels in msg.obj and is not inspected here. what is always
			// VIDEO_MERGING_FINISHED for a finished merge.
			case VIDEO_MERGING_FINISHED:
				// requester expects to replace stub in video
				responseHandler.obtainMessage(VIDEO_MERGING_FINISHED).sendToTarget();
				// now we goes to add audio to video
				mergeAudioToVideo(
						AudioRecordManager.getPathToLastRecordedFile(), Constants.DEFAULT_CODEC, Constants.AUDIO_CODEC);
				break;
			case AUDIO_MERGING_FINISHED:
				// requester expects to use ready-to-use video
				responseHandler.obtainMessage(EDITED_VIDEO_EXPORT_OK, pathToLastReadyVideo).sendToTarget();
				break;
			// The payload comes from PictureSaverPool, not from msg.obj.
			case PREVIEW_ROTATED:
			case PREVIEW_PICTURE_READY:
				// request awaits for new preview picture
				responseHandler.obtainMessage(PREVIEW_PICTURE_READY, PictureSaverPool.getLastVideoPreviewPath()).sendToTarget();
				break;
			}
		}
	};

	public FFmpegWrapper(Context context) {
		ffmpeg = new FfmpegNativeHandler();
	}

	/**
	 * Set handler, which will receive notifications of sequential successful operations during
	 * merging parts of edited video
	 * @param handler Incoming handler
	 */
	public void setResponseHandler(Handler handler) {
		this.responseHandler = handler;
	}

	/**
	 * Performing the edited video composing command
	 * @param input Picture formatting command
	 * @param resultFps
	 */
	public void mergePicturesToVideo(String input, 
			double resultFps, int length) {
		pathToLastMuteVideo = new File(FileManager.getTempDir(),
				markFileName(TEMPORARY_VIDEO_NAME, MUTE_VIDEO_ATR)).getAbsolutePath();
		// Option order matters. -r before -i sets the rate of the input picture sequence, and -y
		// overwrites the output without asking. For example, resultFps 12.5 is passed as "12.5".
		String[] commandToExecute = new String[]
				{ DEBUG_ATR, 
				IGNORE_ATTRIBUTE, 
				FPS_ATR, 
				String.valueOf(resultFps), 
				INPUT_ATR, 
				input,  
				VCODEC_ATR,
				Constants.VIDEO_CODEC,
				pathToLastMuteVideo
				};
		// run FFmpeg
		AsyncTask<String, Void, Integer> t = new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				// Runs on the AsyncTask worker thread because the native call blocks until FFmpeg
				// exits.
				return executeFFmpegCommand(params);
			}

			// Runs on the thread that owns the task's callbacks. The result is passed on as the
			// message object.
			@Override 
			protected void onPostExecute(Integer result) {
				// notify, that video editing had been finished, or that FFmpeg failed
				if (exportWorkingHandler != null) {
					exportWorkingHandler.obtainMessage(result == 0 ? FFmpegWrapper.VIDEO_MERGING_FINISHED
							: ERROR_DURING_FFMPEG_USING, result).sendToTarget();
				}
			}
		
		};
		t.execute(commandToExecute);
	}
	
	/**
	 * Lists FFmpeg formats. The return code is discarded and no message is posted, so only the log
	 * line shows it ran.
	 */
	public void getCodecsInfo() {
		String[] commandToExecute = new String[] { "-formats" };
		AsyncTask<String, Void, Integer> t = new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				return executeFFmpegCommand(params);
			}
			
		};
		t.execute(commandToExecute);
	}

	/**
	 * Merging of video with audio; currently does nothing
	 * @param inputAudio Required audio file
	 * @param videoCodec Existing video codec
	 * @param audioCodec Existing audio codec
	 * @return Always null
	 */
	public String mergeAudioToVideo(String inputAudio, 
			String videoCodec, String audioCodec) {
		return null;
	}

	/**
	 * Get preview image from image, which is the first frame for video from current set of frames
	 * @param inputImage Path to input image
	 * @param outputImage Path where you need to store output image
	 */
	public void getPreviewImage(String inputImage, String outputImage) {
		// Starts the chain: scale, then rotate, then delete the intermediate files.
		new ScaleTask(inputImage, outputImage).execute();
	}

	/**
	 * Edited frame wants to have preview too
	 * @param pathToFirstEditedFrame Input image (first edited frame)
	 * @param pathToPreviewsFolder Path, where to put scaled image
	 */
	public void getEditedPreviewImage(String pathToFirstEditedFrame,
			String pathToPreviewsFolder) {
		// Runs on a plain Thread and posts no message, so callers cannot tell when the image is
		// written.
		new EditedScaleTask(pathToFirstEditedFrame, pathToPreviewsFolder).start();
	}

	/**
	 * Forming edited video from video pictures and audio
	 * @param picturesInput Pictures, from which the body of final video was made
	 * @param resultFps 
	 * @param inputAudio
	 * @param videoCodec 
	 * @param audioCodec 
	 * @param recLength 
	 */
	public void exportEditedVideo(String picturesInput, 
			double resultFps, String inputAudio, String videoCodec, String audioCodec, int currentVideoId, int recLength) {
		// firstly we are merging pictures to complete video file
		mergePicturesToVideo(picturesInput, resultFps, recLength);
		// upon the exporting of video file is ready, the notification will be send to "exportWorkingHandler"
	}

	/**
	 * Returns last of already prepared videos
	 * @return
	 */
	public String getLastReadyVideoPath() {
		return pathToLastReadyVideo;
	}

	/**
	 * Returns last video sequence of merged pictures
	 * @return
	 */
	public String getLastMutedVideoPath() {
		return pathToLastMuteVideo;
	}

	/**
	 * Delete some temp file, which is obviously not needed anwhere
	 * @param fileToDelete Temp file
	 * @return
	 */
	private boolean deleteTemporaryFile(String fileToDelete) {
		// Returns true when the file still exists afterwards, so true means the delete failed.
		File tmp = new File(fileToDelete);
		if (tmp != null && tmp.exists()) {
			tmp.delete();
		}
		return tmp.exists();
	}

	/**
	 * Marks some file with some suffix
	 * @param baseName Name of original file
	 * @param attribute Suffix
	 * @return New name
	 */
	private String markFileName(String baseName, String attribute) {
		// For example, "clip" with "_mute" gives "clip_mute.avi".
		return baseName + attribute + ".avi";
	}

	/**
	 * Moving FFmpeg way of processing to ffmpeg's library
	 * @param commandToExecute Command and its parameters
	 * @return Status of operation, result of work
	 */
	private int executeFFmpegCommand(String[] commandToExecute) {
		// Logs every command at error level, including the full argument list.
		Log.e("FFmpegWrapper", "Executing FFMpeg command: "+Arrays.toString(commandToExecute));
		return ffmpeg.executeFfmpegCommand(commandToExecute);
	}

	/**
	 * Writes its intermediate image under the fixed name scaled.jpg in the input's folder. Two
	 * tasks for inputs in the same folder share that file.
	 */
	private class ScaleTask extends AsyncTask<Void, Void, Integer> {

		public static final String scaledName = "scaled.jpg";
		String inputImage, outputImage;
		File input, scaled;

		/**
		 * Creating task for processing input image with FFmpeg
		 * @param inputImage Original image
		 * @param outputImage Scaled image
		 */
		public ScaleTask(String inputImage, String outputImage) {
			super();
			this.inputImage = inputImage;
			this.outputImage = outputImage;
			input = new File(inputImage);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays null when the input file is missing. onPostExecute then sees no scaled file
			// and does nothing.
			Integer result = null;
			if (input != null && input.exists()) {
				// scale=128:-1 keeps the aspect ratio, so a 640x480 frame becomes 128x96.
				scaled = new File(input.getParentFile(), scaledName);
				String[] commandToExecute = new String[] { DEBUG_ATR, 
						INPUT_ATR,
						inputImage, 
						VIDEO_CHANGING_ATR,
						SCALE_PARAM,
						scaled.getAbsolutePath() };
				result = executeFFmpegCommand(commandToExecute);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success is judged by the scaled file existing, not by the FFmpeg return code. The
			// original frame is deleted only in that case.
			if (scaled != null && scaled.exists()) {
				// original frame can be deleted
				input.delete();
				// preview picture can be used
				exportWorkingHandler.obtainMessage(PREVIEW_SCALED, result).sendToTarget();
				// Rotation starts only after scaling produced a file, because it reads that file.
				new RotationTask(scaled, outputImage).execute();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * transpose=1 rotates the scaled image 90 degrees clockwise into outputImage. It then deletes
	 * the scaled intermediate.
	 */
	private class RotationTask extends AsyncTask<Void, Void, Integer> {

		File scaled;
		String outputImage;

		public RotationTask(File scaled, String outputImage) {
			this.scaled = scaled;
			this.outputImage = outputImage;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// This command has no -y, so FFmpeg's overwrite confirmation applies if outputImage
			// already exists.
			String[] command = new String[] { DEBUG_ATR, 
					INPUT_ATR,
					scaled.getAbsolutePath(), 
					VIDEO_CHANGING_ATR,
					ROTATION_PARAM,
					outputImage };
			return executeFFmpegCommand(command);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// PREVIEW_ROTATED is posted only while the scaled file still exists. The FFmpeg result
			// goes in msg.obj.
			if (scaled.exists()) {
				// scaled frame can be deleted
				scaled.delete();
				// preview picture can be used
				exportWorkingHandler.obtainMessage(PREVIEW_ROTATED, result).sendToTarget();
			}
		}

	}

	/**
	 * outputImage is used directly as the output file path, not as a folder.
	 */
	private class EditedScaleTask extends Thread {

		File input, scaled;
		String inputImage, outputImage;

		public EditedScaleTask(String inputImage, String outputImage) {
			super();
			this.inputImage = inputImage;
			this.outputImage = outputImage;
			input = new File(inputImage);
		}

		@Override
		public void run() {
			if (input != null && input.exists()) {
				scaled = new File(outputImage);
				// scale=96:-1 keeps the aspect ratio, so 640x480 becomes 96x72. There is no -y
				// here either.
				String[] commandToExecute = new String[] { DEBUG_ATR, INPUT_ATR,
						inputImage, VIDEO_CHANGING_ATR,
						EDITED_SCALE_PARAM,
						scaled.getAbsolutePath() };
				executeFFmpegCommand(commandToExecute);
			}
		}

	}

	/**
	 * Sets a responder for notifications about success of video export procedure
	 * @param exportWorkingHandler Incoming handler
	 */
	public void setExportWorkingHandler(Handler exportWorkingHandler) {
		// Replacing this handler bypasses the built-in routing to responseHandler. A null value
		// stops merge notifications, but the preview tasks post to it without a null check.
		this.exportWorkingHandler = exportWorkingHandler;
	}
}
