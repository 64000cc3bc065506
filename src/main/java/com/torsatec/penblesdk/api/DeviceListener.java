package com.torsatec.penblesdk.api;

import com.torsatec.penblesdk.wifi.WebSocketListener;

/**
 * Takes the WebSocketListener that receives the Wi-Fi events.
 */
public interface DeviceListener {
    void setWifiListener(WebSocketListener listener);
}
