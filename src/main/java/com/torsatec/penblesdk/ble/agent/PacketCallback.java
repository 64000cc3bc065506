/*
 * Callback that receives one complete packet as bytes.
 */
package com.torsatec.penblesdk.ble.agent;

public interface PacketCallback {

    /**
     * 返回一个完整的data
     */
    void onPacket(byte[] packet);

}
