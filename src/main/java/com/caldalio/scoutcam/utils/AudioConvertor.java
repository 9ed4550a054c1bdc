/*
 * Builds a WAV file from raw PCM audio by writing a 44-byte RIFF header and then copying the PCM
 * bytes from an input stream. The constructor sets mono, 16-bit PCM at 22050 Hz.
 * setCustomAudioSettings replaces these values and recomputes the derived byte rate and block
 * align, so it must be called before getWavFromPCM to take effect. All header numbers are written
 * little-endian by the private byte helpers.
 */
package com.caldalio.scoutcam.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioConvertor {

	private long myChannels;
	private long mySampleRate;
	private long myByteRate;

	private int myBitsPerSample;

	private int myBlockAlign;

	private long myDataSize;
	private long myChunk2Size;
	private long myChunkSize;

	private long mySubChunk1Size;
	private int myFormat;

	private String HEADER;
	private String AUDIO_TYPE;
	private String DATA_TYPE;
	private String DATA_HEADER;

	public AudioConvertor() {
		super();
		mySubChunk1Size = 16;
		myBitsPerSample = 16;
		myFormat = 1;
		myChannels = 1;
		mySampleRate = 22050;
		// Example: 22050 * 1 * 16 / 8 = 44100 bytes per second, and block align is 1 * 16 / 8 = 2
		// bytes per frame.
		myByteRate = mySampleRate * myChannels * myBitsPerSample / 8;
		myBlockAlign = (int) (myChannels * myBitsPerSample / 8);
		// myDataSize is still 0 here, so chunk2 is 0 and chunkSize 36; getWavFromPCM recomputes
		// chunkSize from its byte count.
		myChunk2Size = myDataSize * myChannels * myBitsPerSample / 8;
		myChunkSize = 36 + myChunk2Size;
		HEADER = "RIFF";
		AUDIO_TYPE = "WAVE";
		DATA_TYPE = "fmt ";
		DATA_HEADER = "data";
	}

	public void setCustomAudioSettings(final long dataSize, final long subChunkSize, final int bitPerSample,
			final int format, final int chanels, final int sampleRate) {
		myDataSize = dataSize;
		mySubChunk1Size = subChunkSize;
		myBitsPerSample = bitPerSample;
		myFormat = format;
		myChannels = chanels;
		mySampleRate = sampleRate;
		// For stereo 16-bit at 44100 Hz this gives 176400 bytes per second and a block align of 4.
		myByteRate = mySampleRate * myChannels * myBitsPerSample / 8;
		myBlockAlign = (int) (myChannels * myBitsPerSample / 8);
	}

	public boolean getWavFromPCM(FileOutputStream resAudio, FileInputStream tmpAudio, long bytesAmount) throws IOException {
		myDataSize = bytesAmount;
		// The RIFF size counts the 36 header bytes after it and the data.
		myChunkSize = 36 + myDataSize;
		boolean status = true;
		resAudio.write(HEADER.getBytes());
		// With 1000 data bytes the size field is 1036.
		resAudio.write(intToByteArray((int) myChunkSize));
		resAudio.write(AUDIO_TYPE.getBytes());
		resAudio.write(DATA_TYPE.getBytes());
		resAudio.write(intToByteArray((int) mySubChunk1Size));
		resAudio.write(shortToByteArray((short) myFormat));
		resAudio.write(shortToByteArray((short) myChannels));
		resAudio.write(intToByteArray((int) mySampleRate));
		resAudio.write(intToByteArray((int) myByteRate));
		resAudio.write(shortToByteArray((short) myBlockAlign));
		resAudio.write(shortToByteArray((short) myBitsPerSample));
		resAudio.write(DATA_HEADER.getBytes());
		resAudio.write(intToByteArray((int) myDataSize));
		// Copies all remaining input in 128 KiB pieces until read returns -1.
		byte arr[] = new byte[131072];
		int readBytes;
		while ((readBytes = tmpAudio.read(arr)) != -1) 
			resAudio.write(arr, 0, readBytes);
		return status;
	}

	public int byteArrayToInt(byte[] b) {
		final int start = 0;
		// Reads two bytes, b[0] as the low byte: {0x10, 0x27} gives 10000.
		int low = b[start] & 0xff;
		int high = b[start + 1] & 0xff;
		return high << 8 | low;
	}

	public long byteArrayToLong(byte[] b) {
		final int start = 0;
		int i = 0;
		int len = 4;
		int cnt = 0;
		byte[] tmp = new byte[len];
		for (i = start; i < (start + len); i++) {
			tmp[cnt] = b[i];
			cnt++;
		}
		long accum = 0;
		i = 0;
		// Bytes 0 to 3 are combined little-endian and unsigned, so the result lies in 0 to
		// 4294967295.
		for (int shiftBy = 0; shiftBy < 32; shiftBy += 8) {
			accum |= ((long) (tmp[i] & 0xff)) << shiftBy;
			i++;
		}
		return accum;
	}

	private byte[] intToByteArray(int i) {
		byte[] b = new byte[4];
		// Writes the lowest byte first, so 36 becomes {36, 0, 0, 0}.
		b[0] = (byte) (i & 0x00FF);
		b[1] = (byte) ((i >> 8) & 0x000000FF);
		b[2] = (byte) ((i >> 16) & 0x000000FF);
		b[3] = (byte) ((i >> 24) & 0x000000FF);
		return b;
	}
	
	public byte[] shortToByteArray(short data) {
		return new byte[]{ 
		        (byte) (data & 0xff),      
		        (byte) ((data >>> 8) & 0xff)
		        };
	}

}
