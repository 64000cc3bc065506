/*
 * Adds a chainable setter for decoded data of type D to the byte decoder.
 */
package com.torsatec.penblesdk.decode;

public interface OpusPcmDecoder<D> extends
        Callbacks.DataSetter<OpusPcmDecoder<D>, D>, OpusDecoder {

}
