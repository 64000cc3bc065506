/*
 * Groups the callback and setter interfaces that the decoders implement; each setter returns C, so
 * calls can be chained.
 */
package com.torsatec.penblesdk.decode;

public interface Callbacks {
    interface DataSetter<C, D> {
        C withDataCallback(TimedDataCallback<D> callback);
    }

    interface CodeCallback {
        void onCode(int code);
    }

    interface CallbackSetter<C> {
        C withCodeCallback(CodeCallback callback);
    }

    interface ByteArraySetter<C> {
        C withByteCallback(TimedDataCallback<byte[]> callback);
    }

}
