/*
 * Callback that receives one message as a raw byte array.
 */
package com.torsatec.penblesdk.wifi;

public interface ByteArrayListener {
    void onMessage(byte[] bytes);
}
