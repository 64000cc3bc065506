package com.torsatec.penblesdk.ble.agent;

public interface ByteCallback {
    /**
     * 数据回调
     *
     * @param value  返回的bytes
     * @param length 数据长度
     */
    void onData(byte[] value, int length);
}
