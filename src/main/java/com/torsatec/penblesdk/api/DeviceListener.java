package com.torsatec.penblesdk.api;

import com.torsatec.penblesdk.wifi.WebSocketListener;

/**
 * Receives frames, each passed as a WebSocketListener instance.
 */
public interface DeviceListener {
    void onFrame(WebSocketListener frame);
}
