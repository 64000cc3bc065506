/*
 * Stand-in for com.imsl.music.melody.OpusJni, a JNI wrapper over a native Opus encoder that no
 * registry serves. It hands the work on to Concentus (pure-Java Opus): 16 kHz mono, VOIP,
 * 32 kbit/s constant bit rate, so each 320-sample (20 ms) frame becomes 80 bytes.
 */
package com.imsl.music.melody;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusJni {
    private OpusEncoder encoder;

    /** A self-check in the native library; nothing to check here. */
    public void Test() {
    }

    public void Init() {
        try {
            encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(32000);
            encoder.setUseVBR(false);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes one frame of pcm (320 samples) into out; returns the number of bytes written, 0 when
     * not initialised or on an encoder error.
     */
    public int opusEncoder(short[] pcm, byte[] out) {
        if (encoder == null) {
            return 0;
        }
        try {
            return encoder.encode(pcm, 0, pcm.length, out, 0, out.length);
        } catch (OpusException e) {
            return 0;
        }
    }

    public void Destroy() {
        encoder = null;
    }
}
