package com.torsatec.penblesdk.core;

import android.bluetooth.BluetoothProfile;

/**
 * Connection and adapter states; 0 to 3 reuse the BluetoothProfile values, 10 to 13 are listed
 * alongside them.
 */
public enum ConnectState {

    NONE(-1), /** 未知状态， */
    OFF(10),     /** 关机状态 */
    TURNING_ON(11),  /** 开机中 */
    ON(12),      /** 开机状态 */
    TURNING_OFF(13), /** 关机中 */
    DISCONNECTED(BluetoothProfile.STATE_DISCONNECTED), /** 断开连接 */
    CONNECTING(BluetoothProfile.STATE_CONNECTING),     /** 连接中 */
    CONNECTED(BluetoothProfile.STATE_CONNECTED),       /** 已连接 */
    DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING); /** 断开连接中 */

    public int getCode() {
        return code;
    }

    /**
     * The literals 0 to 3 must stay equal to the BluetoothProfile constants used above. Any other
     * code, including NONE's own -1, maps to NONE, so fromCode(getCode()) returns the same
     * constant for every value.
     */
    public static ConnectState fromCode(int code) {
        ConnectState ret;
        switch (code) {
            case 0:
                ret = DISCONNECTED;
                break;
            case 1:
                ret = CONNECTING;
                break;
            case 2:
                ret = CONNECTED;
                break;
            case 3:
                ret = DISCONNECTING;
                break;
            case 10:
                ret = OFF;
                break;
            case 11:
                ret = TURNING_ON;
                break;
            case 12:
                ret = ON;
                break;
            case 13:
                ret = TURNING_OFF;
                break;
            default:
                ret = NONE;
                break;
        }
        return ret;
    }

    private int code;

    ConnectState(int code) {
        this.code = code;
    }
}
