/*
 * Stand-in for mp3recorder (com.czt.mp3recorder): the PCM sample format recorded. Written for
 * this project from its callers; only the members the app uses.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;

public enum PCMFormat {

    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

    private final int bytesPerFrame;
    private final int audioFormat;

    PCMFormat(int bytesPerFrame, int audioFormat) {
        this.bytesPerFrame = bytesPerFrame;
        this.audioFormat = audioFormat;
    }

    public int getBytesPerFrame() {
        return bytesPerFrame;
    }

    /** The AudioFormat encoding constant for AudioRecord. */
    public int getAudioFormat() {
        return audioFormat;
    }
}
