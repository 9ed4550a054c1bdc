package com.caldalio.scoutcam.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records mono 16-bit PCM at 22050 Hz from the microphone into a file, then wraps it as WAV.
 * Progress is posted to the handler as message codes 4, 5 and 6.
 */
public class AudioRecordManager {

	public static final int AUDIO_RECORD_STARTED = 4;
	public static final int AUDIO_RECORD_FINISHED = 5;
	public static final int AUDIO_RECORD_FAILED = 6;
	public static final int AUDIO_RECORD_SAMPLE_RATE = 22050;

	private final int AUDIO_RECORD_BUFFER_SIZE = 32768;
	private final int AUDIO_READ_BUFFER = 8192;
	private final String RECORD_NAME = "audio%03d";
	private final String AUDIO_FOLDER = "audio";
	private final String AUDIO_EXTENTION = ".wav";
	private volatile boolean recordingNow;

	/*
	 * Contains data about:
	 * 0 - recording is ok
	 * AUDIO_RECORD_FAILED - audio recording failed
	 */
	private int recordingError;
	private long recordLength = 0;
	private long totalAudioBytes;
	private Context context;
	private Handler handler;
	private AudioManager audioManager;
	private AudioConvertor convertor;
	private int lastAudioManagerState;

	/*
	 * Contains path to file that was recorded last
	 */
	private static String pathToLastFile;
	/**
	 * Static, so the name is shared by every instance and stays in effect until it is set again,
	 * to null for default naming.
	 */
	private static String settedFileName;

	// Contains audio recorder
	private AudioRecord record;

	public AudioRecordManager(Context ctx, Handler handler) {
		context = ctx;
		this.handler = handler;
		// Setup audio manager
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
			lastAudioManagerState = audioManager.getMode();
		convertor = new AudioConvertor();
	}

	/**
	 * Initializes recorder object.
	 * 
	 * Needs to be called before starting recording audio to file.
	 * 
	 * @return If recorder was created successfully returns true
	 */
	public boolean initRecorder() {
		// Adds 32768 bytes of headroom on top of the device minimum, matching the size of each
		// read in RecordingThread.
		int bufSize = AUDIO_RECORD_BUFFER_SIZE
				+ AudioRecord.getMinBufferSize(AUDIO_RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT,
						AudioFormat.ENCODING_PCM_16BIT);

		record = new AudioRecord(AudioSource.MIC, AUDIO_RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, bufSize);

		// An unsupported configuration does not throw here; it only shows as a state other than
		// STATE_INITIALIZED.
		return record.getState() == AudioRecord.STATE_INITIALIZED;
	}

	public void muteMicrophone() {
		if (audioManager != null) {
			// Set audio manager to call mode and mute mic
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setMicrophoneMute(true);
		}
	}

	public void unmuteMicrophone() {
		if (audioManager != null) {
			// Set audio manager back to original state
			audioManager.setMicrophoneMute(false);
			audioManager.setMode(lastAudioManagerState);
		}
	}

	/**
	 * Frees resources which was allocated for AudioRecord object.
	 * After call of this method method you need to call method initRecorder to
	 * create new instance of AudioRecord again
	 */
	public void releaseRecorder() {
		if (record != null) {
			record.release();
			record = null;
		}
	}

	/**
	 * Starts thread which read data from audio record stream and write this
	 * data to file
	 */
	public void startRecord() {
		if (record != null) {
			// Each recording starts with its own byte count and no error.
			totalAudioBytes = 0;
			recordingError = 0;
			recordingNow = true;
			// Holds the start time in ms until stopRecord turns it into whole seconds. For
			// example, 65400 ms becomes 65.
			recordLength = System.currentTimeMillis();
			new RecordingThread().start();
		}
	}

	/**
	 * Stops thread which receive data from audio record and writes data to file
	 */
	public void stopRecord() {
		if (record != null) {
			recordLength = System.currentTimeMillis() - recordLength;
			recordLength = recordLength / 1000;
			// Clearing the flag lets RecordingThread leave its loop and convert what it has
			// written.
			recordingNow = false;
			record.stop();
		}
	}

	/**
	 * Returns boolean value that indicates whether we are recording some data
	 * 
	 * @return True if we are now recording some data, false otherwise
	 */
	public boolean isRecordingNow() {
		return recordingNow;
	}

	/**
	 * Returns the error state of the record
	 * 
	 * @return 0 if the record was good, AUDIO_RECORD_FAILED otherwise
	 */
	public int isRecordingValid() {
		return recordingError;
	}

	/**
	 * Returns length of last recorded file in seconds
	 * 
	 * @return Last recorded file length in seconds
	 */
	public long getRecordLength() {
		// Reports 0 while recording, because recordLength still holds the start timestamp then.
		return recordingNow ? 0 : recordLength;
	}

	/**
	 * Returns path to file that was recorded last
	 * 
	 * @return The string which represents path to file that was recorded last
	 */
	public static String getPathToLastRecordedFile() {
		return pathToLastFile;
	}

	/**
	 * <p>
	 * Allows to set custom name for file that will record audio stream to it.
	 * 
	 * If this parameter is not set than the system will create a default name
	 * in form of audio%03d or based on current date and time
	 * </p>
	 * 
	 * @param name
	 *            The name that will be used as audio file name. May be null.
	 */
	public void setOutputFileName(String name) {
		settedFileName = name;
	}

	/**
	 * Returns file to which we will record audio.
	 * Name of the file is the custom name if set, otherwise a generated one.
	 * Extension of the file is .wav
	 * 
	 * @return A file to which we will record audio
	 */
	private File getOutputFile() {
		File folder = FileManager.getAudioDir();
		File resFile;
		if (settedFileName != null) {
			// .wav is always appended, so a custom name should not carry an extension.
			resFile = new File(folder.getAbsolutePath() + File.separator + settedFileName + AUDIO_EXTENTION);
		} else {
			// Construct default name of the audio file
			resFile = new File(folder.getAbsolutePath() + File.separator + getNextAudioName(folder) + AUDIO_EXTENTION);
		}

		// Set path to audio that was recorded last
		pathToLastFile = resFile.getAbsolutePath();

		return resFile;
	}

	private File getTemporaryFile() {
		File tmp = getOutputFile();
		return new File(tmp.getParent(), "tmp.aud");
	}

	/**
	 * A method that generates the name for audio file in form - audio%03d
	 * where %03d means three integer digits
	 * 
	 * @param audioFolder
	 *            A folder in which we store the audio
	 * @return Next name for the file in form of audio%03d or generated by
	 *         current date
	 */
	private String getNextAudioName(File audioFolder) {
		String name = null;
		if (audioFolder != null) {
			String[] names = audioFolder.list();
			if (names != null) {
				// Counts every entry in the folder, not just audio files. With 4 entries the name
				// is audio005. If the listing fails, a timestamp name is used instead.
				name = String.format(RECORD_NAME, names.length + 1);
			}
		}
		if (name == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			name = sdf.format(new Date());
		}
		return name;
	}

	/**
	 * Informs the listeners about recording state
	 * 
	 * @param listenerType
	 *            Type of the listener to inform.
	 *            AUDIO_RECORD_STARTED
	 *            AUDIO_RECORD_FINISHED
	 *            AUDIO_RECORD_FAILED
	 */
	private void informListeners(int listenerType) {
		if (handler != null) {
			Message m = Message.obtain();
			m.what = listenerType;
			handler.sendMessage(m);
		}
	}

	/**
	 * Reads data from the audio record, writes it to a temporary file and
	 * converts it to a wav file
	 */
	private class RecordingThread extends Thread {
		public void run() {
			// Urgent audio priority helps the reads keep up with the hardware buffer.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Start audio recording
			record.startRecording();
			informListeners(AUDIO_RECORD_STARTED);

			byte buf[] = new byte[AUDIO_RECORD_BUFFER_SIZE];
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				File tmp = getTemporaryFile();
				fos = new FileOutputStream(tmp);

				// Read data and write to file while we are recording
				int readBytes;
				while (recordingNow) {
					readBytes = record.read(buf, 0, buf.length);
					// Only these two codes count as failure; the recording stops and FAILED is sent.
					// After the break, the data written so far is still converted.
					if (readBytes == AudioRecord.ERROR_INVALID_OPERATION || readBytes == AudioRecord.ERROR_BAD_VALUE) {
						recordingError = AUDIO_RECORD_FAILED;
						stopRecord();
						informListeners(AUDIO_RECORD_FAILED);
						break;
					} else
						totalAudioBytes += readBytes;
					fos.write(buf, 0, readBytes);
				}
				fos.flush();
				fos.close();
				fos = null;

				fis = new FileInputStream(tmp);
				fos = new FileOutputStream(getOutputFile());
				convertor.getWavFromPCM(fos, fis, totalAudioBytes);

			} catch (FileNotFoundException e) {
				recordingError = AUDIO_RECORD_FAILED;
				// stopRecord must run before releaseRecorder, since it does nothing once record is
				// null.
				stopRecord();
				releaseRecorder();
				informListeners(AUDIO_RECORD_FAILED);
			} catch (IOException e) {
				recordingError = AUDIO_RECORD_FAILED;
				stopRecord();
				releaseRecorder();
				informListeners(AUDIO_RECORD_FAILED);
			} finally {
				// FINISHED is sent only while recordingError is still 0. The failure paths have
				// already sent FAILED.
				if (recordingError == 0) {
					informListeners(AUDIO_RECORD_FINISHED);
				}
				try {
					if (fis != null)
						fis.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {

				}
			}
		}
	};
}
