/*
 * Stand-in for mp3recorder (com.czt.mp3recorder): the MP3 encoder, which the library runs in
 * native LAME, here over the pure-Java LAME port de.sciss:jump3r. One encoder per process, as in
 * the library. Written for this project from its callers.
 */
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class LameUtil {

    private static LameEncoder encoder;
    private static int channels;

    /**
     * Starts an encoder for 16-bit samples at inSampleRate with the given channel count (1 or 2),
     * writing MP3 at outSampleRate and outBitrate kbit/s; quality goes from 0 (best) to 9 (fastest).
     */
    public static synchronized void init(int inSampleRate, int inChannels, int outSampleRate,
                                         int outBitrate, int quality) {
        close();
        AudioFormat source = new AudioFormat(inSampleRate, 16, inChannels, true, false);
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, outBitrate);
        properties.put(LameEncoder.P_QUALITY, quality);
        properties.put(LameEncoder.P_VBR, Boolean.FALSE);
        properties.put(LameEncoder.P_CHMODE, inChannels == 1 ? "mono" : "jointstereo");
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, AudioSystem.NOT_SPECIFIED,
                inChannels, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(source, target);
        channels = inChannels;
    }

    /**
     * Encodes samples per channel from bufferLeft (and, for two channels, bufferRight) into mp3buf;
     * returns the number of MP3 bytes written there, which may be 0 while LAME fills a frame.
     * mp3buf should hold 1.25 * samples + 7200 bytes.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (encoder == null) {
            throw new IllegalStateException("LameUtil.init was not called");
        }
        byte[] pcm = new byte[samples * channels * 2];
        int out = 0;
        for (int i = 0; i < samples; i++) {
            out = putSample(pcm, out, bufferLeft[i]);
            if (channels == 2) {
                out = putSample(pcm, out, bufferRight[i]);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes the last MP3 frames into mp3buf (at least 7200 bytes); returns their byte count. */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return 0;
        }
        return encoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    private static int putSample(byte[] pcm, int offset, short sample) {
        pcm[offset] = (byte) sample;
        pcm[offset + 1] = (byte) (sample >> 8);
        return offset + 2;
    }
}
