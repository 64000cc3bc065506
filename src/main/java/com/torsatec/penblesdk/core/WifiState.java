/*
 * Maps the Wi-Fi adapter's integer states onto enum constants, each carrying the WifiManager
 * constant it stands for.
 */
package com.torsatec.penblesdk.core;

import android.net.wifi.WifiManager;

/**
 * Wi-Fi adapter states, from the WifiManager.WIFI_STATE_* values.
 */
public enum WifiState {

    TURNING_OFF(WifiManager.WIFI_STATE_DISABLING),
    OFF(WifiManager.WIFI_STATE_DISABLED),
    TURNING_ON(WifiManager.WIFI_STATE_ENABLING),
    ON(WifiManager.WIFI_STATE_ENABLED),
    UNKNOWN(WifiManager.WIFI_STATE_UNKNOWN);

    private final int value;

    WifiState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first match. An int matching none
     * yields UNKNOWN, so the result is never null.
     */
    public static WifiState fromValue(int value) {
        for (WifiState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
