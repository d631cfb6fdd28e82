/*
 * Stand-in for mp3recorder (com.czt.mp3recorder): the thread that encodes the recorded PCM chunks
 * with LameUtil and writes the MP3 file. Chunks are encoded when AudioRecord reports a period,
 * and all that remain when the stop message arrives. Written for this project from its callers;
 * only the members the app uses.
 */
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DataEncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

    private static final String TAG = "DataEncodeThread";
    private static final int PROCESS_STOP = 1;

    private final FileOutputStream outputStream;
    private final byte[] mp3Buffer;
    private final List<short[]> tasks = new ArrayList<>();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private volatile Handler handler;

    /**
     * Opens the MP3 file for writing; bufferSize is the largest chunk, in samples, that will be
     * added.
     */
    public DataEncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        outputStream = new FileOutputStream(file);
        mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PROCESS_STOP) {
                    while (processData()) {
                        // encode every chunk left
                    }
                    flushAndRelease();
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    /** The handler of this thread, once it has started; waits for it if need be. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    /** Queues a copy of the first size samples of rawData for encoding. */
    public void addTask(short[] rawData, int size) {
        short[] copy = new short[size];
        System.arraycopy(rawData, 0, copy, 0, size);
        synchronized (tasks) {
            tasks.add(copy);
        }
    }

    /** Asks the thread to encode what is queued, finish the file and end. */
    public void sendStopMessage() {
        getHandler().sendEmptyMessage(PROCESS_STOP);
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
        // no markers are set
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        processData();
    }

    /** Encodes and writes the oldest queued chunk; returns false when none was queued. */
    private boolean processData() {
        short[] chunk;
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                return false;
            }
            chunk = tasks.remove(0);
        }
        if (chunk.length > 0) {
            write(LameUtil.encode(chunk, chunk, chunk.length, mp3Buffer));
        }
        return true;
    }

    private void flushAndRelease() {
        try {
            write(LameUtil.flush(mp3Buffer));
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "closing the MP3 file failed", e);
            }
            LameUtil.close();
        }
    }

    private void write(int length) {
        if (length <= 0) {
            return;
        }
        try {
            outputStream.write(mp3Buffer, 0, length);
        } catch (IOException e) {
            Log.e(TAG, "writing the MP3 file failed", e);
        }
    }
}
