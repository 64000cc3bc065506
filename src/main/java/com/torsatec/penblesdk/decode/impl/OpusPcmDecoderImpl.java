package com.torsatec.penblesdk.decode.impl;

import com.torsatec.penblesdk.decode.Callbacks.CodeCallback;
import com.torsatec.penblesdk.decode.OpusPcmDecoder;
import com.torsatec.penblesdk.decode.TimedDataCallback;
import com.torsatec.penblesdk.utils.OpusDecoder;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

class OpusPcmDecoderImpl implements OpusPcmDecoder<short[]> {
    private int frameSize;
    private int channelCount;
    private OpusDecoder decoder;

    private TimedDataCallback<byte[]> dataCallback;
    private TimedDataCallback<short[]> pcmCallback;
    private CodeCallback codeCallback;
    private ByteBuffer tempBuffer = null;

    OpusPcmDecoderImpl(int channelCount) {
        this.channelCount = channelCount;
        // Each frame is 80 bytes per channel, e.g. 2 channels give 160-byte frames.
        frameSize = this.channelCount * 80;
        decoder = OpusDecoder.create(this.channelCount);
    }

    @Override
    public OpusPcmDecoderImpl withCodeCallback(CodeCallback callback) {
        return setCodeCallback(callback);
    }

    @Override
    public OpusPcmDecoderImpl withByteCallback(TimedDataCallback<byte[]> callback) {
        return setByteCallback(callback);
    }

    @Override
    public OpusPcmDecoderImpl withDataCallback(TimedDataCallback<short[]> callback) {
        return setPcmCallback(callback);
    }

    @Override
    public void onCode(int code) {
        // The callbacks are cleared before the decoder is released, so later onData calls stop at
        // the null check.
        dataCallback = null;
        pcmCallback = null;
        decoder.release();
        if (tempBuffer != null) {
            tempBuffer.clear();
            tempBuffer = null;
        }
        if (codeCallback != null) {
            codeCallback.onCode(code);
        }
        codeCallback = null;
    }

    @Override
    public void onData(byte[] data, long duration) {
        decodeAndForward(data, duration);
    }

    public void decodeAndForward(byte[] data, long duration) {

        // Without a PCM callback nothing is decoded, and the byte callback is not called either.
        if (pcmCallback == null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (data.length == 0) {
            return;
        }
        // A chunk that is not a whole number of frames, or one that follows such a chunk, goes
        // through the buffer: each frame it completes is decoded and the rest waits for the next
        // chunk. For example, with 160-byte frames, chunks of 84 and 76 bytes give one frame.
        if (tempBuffer != null || data.length % frameSize != 0) {
            if (dataCallback != null) {
                dataCallback.onData(data, duration);
            }
            if (tempBuffer == null) {
                tempBuffer = ByteBuffer.wrap(new byte[frameSize]);
            }
            for (int i = 0; i < data.length; ) {
                int n = Math.min(tempBuffer.remaining(), data.length - i);
                tempBuffer.put(data, i, n);
                i += n;
                if (!tempBuffer.hasRemaining()) {
                    // Reported at the offset of the frame's first byte, times 4.
                    pcmCallback.onData(decoder.decode(tempBuffer.array()), (duration + i - frameSize) * 8 / 2);
                    tempBuffer.clear();
                }
            }
            if (tempBuffer.position() == 0) {
                tempBuffer = null;
            }
        } else {
            // Otherwise the chunk holds whole frames, e.g. with 80-byte frames, 240 bytes
            // split into three frames.
            if (dataCallback != null) {
                dataCallback.onData(data, duration);
            }

            //create a new container to bear all pcm data
            short[] pcm = new short[(data.length * 8) / 2];
            // Output is sized at 4 shorts per input byte, e.g. 160 bytes give 640 shorts.
            ShortBuffer shortBuffer = ShortBuffer.wrap(pcm);

            //split the given data
            for (int i = 0; i < data.length; i += frameSize) {
                byte[] encode = new byte[frameSize];
                System.arraycopy(data, i, encode, 0, encode.length);
                short[] pcmData = decoder.decode(encode);

                try {
                    shortBuffer.put(pcmData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The PCM for the whole chunk is delivered in a single call.
            pcmCallback.onData(shortBuffer.array(), duration * 8 / 2);
            shortBuffer.clear();
        }
    }

    public OpusPcmDecoderImpl setPcmCallback(TimedDataCallback<short[]> callback) {
        this.pcmCallback = callback;
        return this;
    }

    public OpusPcmDecoderImpl setCodeCallback(CodeCallback callback) {
        this.codeCallback = callback;
        return this;
    }

    public OpusPcmDecoderImpl setByteCallback(TimedDataCallback<byte[]> callback) {
        this.dataCallback = callback;
        return this;
    }
}
