/*
 * Combines a byte-chunk input, a code input and chainable callback setters into one decoder type.
 */
package com.torsatec.penblesdk.decode;

public interface OpusDecoder extends
        Callbacks.CodeCallback,
        Callbacks.CallbackSetter<OpusDecoder>,
        Callbacks.ByteArraySetter<OpusDecoder>,
        TimedDataCallback<byte[]> {

}
