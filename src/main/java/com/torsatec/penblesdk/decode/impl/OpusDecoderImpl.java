/*
 * Forwards encoded byte chunks to the data callback without changing them. A code ends the
 * session: it is passed to the code callback, and afterwards both callbacks are cleared. The with*
 * methods delegate to setters that return this, so a decoder can be set up in one chained
 * expression.
 */
package com.torsatec.penblesdk.decode.impl;

import com.torsatec.penblesdk.decode.Callbacks.CodeCallback;
import com.torsatec.penblesdk.decode.OpusDecoder;
import com.torsatec.penblesdk.decode.TimedDataCallback;

class OpusDecoderImpl implements OpusDecoder {
    private TimedDataCallback<byte[]> dataCallback;

    private CodeCallback codeCallback;

    @Override
    public OpusDecoder withCodeCallback(CodeCallback callback) {
        return setCodeCallback(callback);
    }

    @Override
    public OpusDecoder withByteCallback(TimedDataCallback<byte[]> callback) {
        return setDataCallback(callback);
    }

    @Override
    public void onCode(int code) {
        // Clearing the data callback first means chunks that arrive after a code are dropped, even
        // if the code callback itself sends more data.
        dataCallback = null;
        if (codeCallback != null) {
            codeCallback.onCode(code);
        }
        // The code is forwarded at most once; a second onCode reaches nobody unless a new code
        // callback is set first.
        codeCallback = null;
    }

    @Override
    public void onData(byte[] data, long duration) {
        if (dataCallback != null) {
            // Null or empty chunks never reach the callback.
            if (data != null && data.length != 0) {
                dataCallback.onData(data, duration);
            }
        }
    }

    public OpusDecoderImpl setCodeCallback(CodeCallback callback) {
        this.codeCallback = callback;
        return this;
    }

    public OpusDecoderImpl setDataCallback(TimedDataCallback<byte[]> callback) {
        this.dataCallback = callback;
        return this;
    }
}
