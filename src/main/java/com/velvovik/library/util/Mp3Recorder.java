/*
 * Records the microphone as mono 16-bit PCM at 44100 Hz on a RecordThread and hands each read to a
 * DataEncodeThread, which encodes it into an mp3 file under baseDir plus record/. start, pause,
 * resume and stop only flip the volatile recording and paused flags; the thread does the setup,
 * the loop and the teardown. setBaseDir must come before start, since the thread builds the output
 * path from it, and that path needs a trailing separator.
 */
package com.velvovik.library.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.czt.mp3recorder.DataEncodeThread;
import com.czt.mp3recorder.PCMFormat;
import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Mp3Recorder {
	private final static PCMFormat FORMAT = PCMFormat.PCM_16BIT;

	private volatile boolean recording = false;
	private AudioRecord recorder = null;
	private short[] audioBuffer;
	private short[] readBuffer;
	private int bufferSize;
	private DataEncodeThread encoder;
	private RecordThread recordThread;
	private int volume;
	private OnDataListener listener;

	private File outputFile;
	private String fileName;
	private String baseDir;
	private String dirPath;

	private volatile boolean paused = false;

	public interface OnDataListener {
		void onData(short[] data);
	}

	public Mp3Recorder(OnDataListener listener) {
		this.listener = listener;
	}

	public void start() throws IOException {
		// A second start while recording does nothing; a thread is made only when none exists, and
		// the thread clears recordThread when it ends.
		if (recording) {
			return;
		}

		recording = true;
		if (recordThread == null) {
			recordThread = new RecordThread();
			recordThread.start();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	private void createOutputFile() {
		dirPath = getBaseDir() + "record/";

		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// hh is a 12-hour field, so names can repeat; createUniqueFile then appends _1, _2 and so
		// on.
		fileName = "Record_" + formatTime(System.currentTimeMillis());
		outputFile = createUniqueFile(dir, fileName);
	}

	private String formatTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_hhmmss");
		return format.format(time);
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	private String getBaseDir() {
		if (baseDir != null) {
			return baseDir;
		}
		return null;
	}

	public File getOutputFile() {
		if (outputFile != null) {
			return outputFile;
		}

		return null;
	}

	public String getFileName() {
		if (fileName != null) {
			return fileName;
		}

		return null;
	}

	public String getDirPath() {
		if (dirPath != null) {
			return dirPath;
		}
		return null;
	}

	private File createUniqueFile(File parentDir, String filename) {
		int inc = 0;
		File newFile = new File(parentDir, filename + ".mp3");

		// E.g. if Record_X.mp3 exists, Record_X_1.mp3 is tried, then Record_X_2.mp3; a failed
		// createNewFile is only printed, and the File is still returned.
		while (newFile.exists() || newFile.isDirectory()) {
			inc++;
			newFile = new File(parentDir, filename + "_" + inc + ".mp3");
		}

		try {
			newFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return newFile;
	}

	public void stop() {
		paused = false;
		recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	private void initRecorder() throws FileNotFoundException {
		bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, FORMAT.getAudioFormat());

		// Round the buffer up to a whole number of 160-frame notification periods
		int bytesPerFrame = FORMAT.getBytesPerFrame();
		int frameSize = bufferSize / bytesPerFrame;
		// E.g. a minimum of 3528 bytes at 2 bytes per frame is 1764 frames; 1764 mod 160 is 4, so
		// 156 frames are added, giving 1920 frames and 3840 bytes.
		if ((frameSize % 160) != 0) {
			frameSize += (160 - frameSize % 160);
			bufferSize = frameSize * bytesPerFrame;
		}
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
				FORMAT.getAudioFormat(), bufferSize);
		// read is asked for bufferSize shorts into audioBuffer, while the listener gets the
		// half-sized readBuffer, which holds the first part of each read.
		readBuffer = new short[bufferSize / 2];
		audioBuffer = new short[bufferSize];
		LameUtil.init(44100, 1, 44100, 32, 7);
		encoder = new DataEncodeThread(outputFile, bufferSize);
		encoder.start();
		// The encoder is told of progress, on its own handler, every 160 frames.
		recorder.setRecordPositionUpdateListener(encoder, encoder.getHandler());
		recorder.setPositionNotificationPeriod(160);
	}

	private class RecordThread extends Thread {
		@Override
		public void run() {
			super.run();
			createOutputFile();
			try {
				initRecorder();
			} catch (IOException e) {
				e.printStackTrace();
				// On setup failure the flags are reset so that a later start can try again.
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				recording = false;
				recordThread = null;
				return;
			}
			recorder.startRecording();
			while (recording) {
				// While paused, the loop keeps spinning without reading.
				if (paused) {
					continue;
				}
				int readSize = recorder.read(audioBuffer, 0, bufferSize);
				if (readSize > 0) {
					encoder.addTask(audioBuffer, readSize);
					computeVolume(audioBuffer, readSize);
				}

				if (readSize > 0) {
					System.arraycopy(audioBuffer, 0, readBuffer, 0, Math.min(readSize, readBuffer.length));
				}
				// The listener is called on every pass, even when read returned nothing, in which
				// case readBuffer still holds the previous data.
				listener.onData(readBuffer);
			}
			recorder.stop();
			recorder.release();
			interrupt();
			recordThread = null;
			recorder = null;
			encoder.sendStopMessage();
		}

		private void computeVolume(short[] audioBuffer, int readSize) {
			double amplitude = 0;
			for (int i = 0; i < readSize; i++) {
				amplitude += audioBuffer[i] * audioBuffer[i];
			}
			if (readSize > 0) {
				// Root mean square of the samples, e.g. 3 and -4 give sqrt(25 / 2), about 3.5,
				// which is stored as 3.
				volume = (int) Math.sqrt(amplitude / readSize);
			}
		}

	}
}
