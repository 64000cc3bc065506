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

    void onAdapterEnabled(boolean enabled);

    void onConnectState(ConnectState state);

    void onMtuChanged(int mtu);

    void onDeviceFound(BleDevice device);

    void onNotifyResult(int char_uuid, boolean success);

    void onGetState(GetStateRsp rsp);

    void onRecordStart(RecordStartRsp rsp);

    void onRecordStop(RecordStopRsp rsp);

    void onStatus(StatusRsp rsp);

    void onStorage(StorageRsp rsp);

    void onTimeSynced(long timestamp);

    void onAppFotaPush(AppFotaPushRsp rsp);

    void onDisconnected();

    void onConnectError(ConnectBleError error);

    void onError(int bleStatus);
}
