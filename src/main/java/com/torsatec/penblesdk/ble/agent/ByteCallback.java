package com.torsatec.penblesdk.ble.agent;

public interface ByteCallback {
    /**
     * 数据回调
     *
     * @param value  返回的bytes
     * @param status GATT 状态 (0 成功, -98 超时, -99 被拒)
     */
    void onResult(byte[] value, int status);
}
