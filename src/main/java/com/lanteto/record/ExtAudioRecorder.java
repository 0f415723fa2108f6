/*
 * Follows a fixed call order, tracked in state: setOutputFile and prepare while INITIALIZING,
 * start from READY, stop from RECORDING, then release. A call out of order sets ERROR instead of
 * throwing, so callers check getState. start spawns a thread that copies microphone buffers into
 * the file until state leaves RECORDING. stop waits for that thread before it writes the final
 * sizes, so the header never counts bytes that are still being written.
 */
package com.lanteto.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM from the microphone into a WAV file. The RIFF header is written with
 * empty sizes on prepare and filled in on stop, so the file plays once recording has stopped.
 */
public class ExtAudioRecorder {
	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private static final int SAMPLE_RATE = 8000;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;

	private AudioRecord audioRecorder;
	private int bufferSize;
	private String filePath;
	private RandomAccessFile wavFile;
	private int payloadSize;
	private Thread recordThread;
	/**
	 * Volatile because the record thread polls it to learn when to stop, and may set ERROR itself.
	 */
	private volatile State state;

	/**
	 * Only uncompressed recording (false) is written by this recorder.
	 */
	public static ExtAudioRecorder getInstance(Boolean recordingCompressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		// At least SAMPLE_RATE / 5 = 1600 bytes, which at two bytes per mono sample is 800
		// samples, a tenth of a second of audio.
		bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		state = audioRecorder.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING) {
			filePath = path;
		}
	}

	/**
	 * Opens the output file and writes the header; the recorder is then READY.
	 */
	public void prepare() {
		if (state != State.INITIALIZING || filePath == null) {
			state = State.ERROR;
			return;
		}
		try {
			wavFile = new RandomAccessFile(filePath, "rw");
			// Truncates an existing file so that old audio beyond the new data can't stay behind.
			wavFile.setLength(0);
			writeHeader();
			payloadSize = 0;
			state = State.READY;
		} catch (IOException e) {
			Log.e("ExtAudioRecorder", "Unable to open " + filePath, e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		audioRecorder.startRecording();
		state = State.RECORDING;
		recordThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (state == State.RECORDING) {
					int read = audioRecorder.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							wavFile.write(buffer, 0, read);
							payloadSize += read;
						} catch (IOException e) {
							Log.e("ExtAudioRecorder", "Unable to write " + filePath, e);
							state = State.ERROR;
						}
					}
				}
			}
		});
		recordThread.start();
	}

	/**
	 * Ends the recording and fills in the header's sizes.
	 */
	public void stop() {
		if (state != State.RECORDING) {
			state = State.ERROR;
			return;
		}
		state = State.STOPPED;
		try {
			// Joining after state becomes STOPPED lets the loop finish its last read, and it makes
			// the thread's payloadSize updates visible here.
			recordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecorder.stop();
		try {
			wavFile.seek(4);
			// Byte 4 holds the RIFF chunk size, the file length minus its first 8 bytes; the
			// header is 44 bytes, so the size is 36 plus the audio. RandomAccessFile writes
			// big-endian, hence the byte reversal for WAV's little-endian fields.
			wavFile.writeInt(Integer.reverseBytes(36 + payloadSize));
			// Byte 40 holds the data chunk's size, which is the audio bytes alone.
			wavFile.seek(40);
			wavFile.writeInt(Integer.reverseBytes(payloadSize));
			wavFile.close();
		} catch (IOException e) {
			Log.e("ExtAudioRecorder", "Unable to finish " + filePath, e);
			state = State.ERROR;
		}
	}

	/**
	 * Frees the microphone. A recording under way is stopped first; the recorder can't be used
	 * again afterwards, so callers take a new instance.
	 */
	public void release() {
		if (state == State.RECORDING) {
			stop();
		} else if (state == State.READY) {
			try {
				wavFile.close();
			} catch (IOException e) {
				Log.e("ExtAudioRecorder", "Unable to close " + filePath, e);
			}
			state = State.STOPPED;
		}
		audioRecorder.release();
	}

	private void writeHeader() throws IOException {
		wavFile.writeBytes("RIFF");
		wavFile.writeInt(0);
		wavFile.writeBytes("WAVE");
		wavFile.writeBytes("fmt ");
		wavFile.writeInt(Integer.reverseBytes(16));
		wavFile.writeShort(Short.reverseBytes((short) 1));
		wavFile.writeShort(Short.reverseBytes(CHANNELS));
		wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		// Byte rate is 8000 x 1 x 16 / 8 = 16000 per second; the next field, block align, comes to
		// 2 bytes per sample frame.
		wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8));
		wavFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
		wavFile.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
		wavFile.writeBytes("data");
		wavFile.writeInt(0);
	}
}
