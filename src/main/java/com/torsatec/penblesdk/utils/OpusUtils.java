/*
 * Loads the opusJni native library when the class is first used and exposes its decoder functions
 * through a lazily created singleton. decode and destroyDecoder take a long decoder value of the
 * type that createDecoder returns.
 */
package com.torsatec.penblesdk.utils;

public class OpusUtils {

    static {
        System.loadLibrary("opusJni");
    }

    private OpusUtils() {
    }

    private static OpusUtils instance = null;

    public static OpusUtils getInstance() {
        if (instance == null) {
            synchronized (OpusUtils.class) {
                if (instance == null) {
                    instance = new OpusUtils();
                }
            }
        }
        return instance;
    }

    public native long createDecoder(int sampleRate, int channel);

    public native int decode(long decoder, byte[] in, short[] out);

    public native void destroyDecoder(long decoder);
}
