package com.torsatec.penblesdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

/**
 * Connection and adapter states; 0 to 3 reuse the BluetoothProfile values, 10 to 13 the
 * BluetoothAdapter ones.
 */
public enum ConnectState {

    NONE(-1), /** 未知状态， */
    OFF(BluetoothAdapter.STATE_OFF),     /** 关机状态 */
    TURNING_ON(BluetoothAdapter.STATE_TURNING_ON),  /** 开机中 */
    ON(BluetoothAdapter.STATE_ON),      /** 开机状态 */
    TURNING_OFF(BluetoothAdapter.STATE_TURNING_OFF), /** 关机中 */
    DISCONNECTED(BluetoothProfile.STATE_DISCONNECTED), /** 断开连接 */
    CONNECTING(BluetoothProfile.STATE_CONNECTING),     /** 连接中 */
    CONNECTED(BluetoothProfile.STATE_CONNECTED),       /** 已连接 */
    DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING); /** 断开连接中 */

    public int getCode() {
        return code;
    }

    /**
     * Any other code, including NONE's own -1, maps to NONE, so fromCode(getCode()) returns the
     * same constant for every value.
     */
    public static ConnectState fromCode(int code) {
        ConnectState ret;
        switch (code) {
            case BluetoothProfile.STATE_DISCONNECTED:
                ret = DISCONNECTED;
                break;
            case BluetoothProfile.STATE_CONNECTING:
                ret = CONNECTING;
                break;
            case BluetoothProfile.STATE_CONNECTED:
                ret = CONNECTED;
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                ret = DISCONNECTING;
                break;
            case BluetoothAdapter.STATE_OFF:
                ret = OFF;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                ret = TURNING_ON;
                break;
            case BluetoothAdapter.STATE_ON:
                ret = ON;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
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
