package com.torsatec.penblesdk.wifi;

import com.torsatec.penblesdk.BleErrorCodes.WifiConnectError;
import com.torsatec.penblesdk.core.WifiState;
import com.torsatec.penblesdk.protocol.response.TipsRsp;
import com.torsatec.penblesdk.protocol.response.WifiCloseRsp;

public interface WebSocketListener {

    void onWifiDisabled();

    void onWifiEnabled();

    void onNetworkAvailable();

    void onNetworkLost();

    void onWifiConnected();

    void onWifiConnectResult(boolean success, int errorCode, int reason);

    void onWifiConnectError(WifiConnectError error);

    void onWifiClose(WifiCloseRsp rsp);

    void onTips(TipsRsp tipsRsp);

    void onWifiStateChanged(WifiState oldState, WifiState newState);
}
