/*
 * Listener for Wi-Fi link events. It covers scan finish, connection and handshake results, client
 * disconnects, battery reports, connect failures, Wi-Fi close and tips packets, and state changes
 * given as old and new values.
 */
package com.torsatec.penblesdk.wifi;

import com.torsatec.penblesdk.BleErrorCodes.WifiConnectError;
import com.torsatec.penblesdk.core.WifiState;
import com.torsatec.penblesdk.protocol.response.TipsRsp;
import com.torsatec.penblesdk.protocol.response.WifiCloseRsp;

public interface WebSocketListener {

    void onWifiScanFinish();

    void onWifiDisconnected();

    void onHandshakeSuccess();

    void onClientDisconnect();

    void onWifiConnected();

    void onBatteryInfoUpdate(boolean charging, int level, int voltage);

    void onWifiConnectFail(WifiConnectError error);

    void onWifiClose(WifiCloseRsp rsp);

    void onTips(TipsRsp tipsRsp);

    void onWifiStatusChange(WifiState oldState, WifiState newState);
}
