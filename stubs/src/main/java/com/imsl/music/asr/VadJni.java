/*
 * Stand-in for com.imsl.music.asr.VadJni, a JNI wrapper over a native voice-activity detector
 * that no registry serves: a plain energy threshold on 16-bit PCM frames.
 */
package com.imsl.music.asr;

import android.content.Context;

public class VadJni {
    private static VadJni instance;
    /** Root mean square above which a frame counts as speech. */
    private static final double SPEECH_RMS = 500;

    private VadJni() {
    }

    public static synchronized VadJni getInstance(Context context) {
        if (instance == null) {
            instance = new VadJni();
        }
        return instance;
    }

    public boolean isSpeech(short[] frame) {
        if (frame == null || frame.length == 0) {
            return false;
        }
        double sum = 0;
        for (short s : frame) {
            sum += (double) s * s;
        }
        return Math.sqrt(sum / frame.length) > SPEECH_RMS;
    }
}
