/*
 * Listener interface for the events of one pen device. It covers scan results and scan errors,
 * connection state and connect failures, and battery, charging, MTU and RSSI readings. It also
 * receives typed replies for device state, recording start and stop, Wi-Fi mode switching, storage
 * warnings and firmware push, plus a handshake wait in milliseconds and a disconnect after a
 * failed send.
 */
package com.torsatec.penblesdk.ble.agent;

import com.torsatec.penblesdk.BleErrorCodes.ConnectBleError;
import com.torsatec.penblesdk.BleErrorCodes.ScanError;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.GetStateRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.StatusRsp;
import com.torsatec.penblesdk.reply.StorageRsp;

public interface DeviceCallback {
    void onScanError(ScanError error);

    void onChargingChanged(boolean charging);

    void onConnectionStateChanged(ConnectState state);

    void onBatteryLevel(int level);

    void onDeviceScanned(BleDevice device);

    void onMtuChanged(int mtu, boolean success);

    void onDeviceState(GetStateRsp rsp);

    void onRecordStarted(RecordStartRsp rsp);

    void onRecordStopped(RecordStopRsp rsp);

    void onSwitchWifiMode(StatusRsp rsp);

    void onStorageWarning(StorageRsp rsp);

    void onHandshakeTimeoutChanged(long waitMillis);

    void onFotaResult(AppFotaPushRsp rsp);

    void onSendFailDisconnect();

    void onConnectFailed(ConnectBleError error);

    void onRssiUpdated(int rssi);
}
