/*
 * Wraps a decoder handle obtained from the shared OpusUtils instance at a fixed 16000 Hz sample
 * rate. Callers create one, pass encoded packets to decode to get short samples, then call release
 * once.
 */
package com.torsatec.penblesdk.utils;

import android.util.Log;

public class OpusDecoder {
    private OpusUtils opusUtils;
    private long decoderHandle;

    private OpusDecoder(int samp, int chans) {
        opusUtils = OpusUtils.getInstance();
        decoderHandle = opusUtils.createDecoder(samp, chans);
    }
    public static OpusDecoder create(int channels) {
        return new OpusDecoder(16000, channels);
    }

    public void release() {
        // Setting opusUtils to null afterwards makes a second release skip destroyDecoder.
        if (opusUtils != null && decoderHandle >= 0) {
            opusUtils.destroyDecoder(decoderHandle);
        }
        opusUtils = null;
    }

    public short[] decode(byte[] data) {
        // The buffer holds four samples per input byte; a positive count from decode returns this
        // whole buffer, and that count is only logged.
        short[] pcm = new short[data.length * 4];
        int length = opusUtils.decode(decoderHandle, data, pcm);
        Log.d("OpusDecode", "decode result: " + length);
        if (length > 0) {
            return pcm;
        } else {
            return new short[0];
        }
    }

}
