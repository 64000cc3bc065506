package com.torsatec.penblesdk.api;

import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.Callbacks;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.decode.OpusDecoder;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.reply.GetRecSessionsRsp;
import com.torsatec.penblesdk.reply.RecordPauseRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.StorageRsp;
import com.torsatec.penblesdk.reply.SyncFileHeadRsp;
import com.torsatec.penblesdk.reply.SyncFileTailRsp;

/**
 * Contract for one BLE device link. Each read takes a BoolCallback plus a ResultCallback typed by
 * the reply class it delivers; fetchFile takes separate head and tail reply callbacks and an
 * OpusDecoder.
 */
public interface BleAgent {

    /**
     * Check agent is scanning for devices.
     *
     * @return scanning
     */
    boolean isScanning();

    /**
     * Check the Bluetooth adapter is enabled.
     *
     * @return enabled
     */
    boolean isAdapterEnabled();

    /**
     * Try connect to device.
     */
    void connect(Callbacks.BoolCallback callback);

    /**
     * Ends the link to the device.
     */
    void close();

    /**
     * Get the device's last battery level.
     *
     * @return battery level
     */
    int getBatteryLevel();

    void setListener(DeviceCallback listener);

    DeviceCallback getListener();

    /**
     * True once the link is up and the handshake is done.
     */
    boolean isConnected();

    boolean setScanning(boolean scanning);

    /**
     * Connects to the device; the password goes into the handshake.
     */
    void connectDevice(BleDevice device, String handshakePassword);

    /**
     * Progress and the final result arrive through the FileCallback.
     */
    void startOtaPush(String filePath, String currentVersion, String newVersion, Callbacks.FileCallback callback);

    boolean setAdapterEnabled(boolean enabled);

    BleDevice getConnectedDevice();

    ConnectState getState();

    void stopRecord(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<RecordStopRsp> callback);

    void pauseRecord(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<RecordPauseRsp> callback);

    void startRecord(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<RecordStartRsp> callback, OpusDecoder dataSink);

    void fetchFile(long sessionId, long startOffset, long endOffset, Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<SyncFileHeadRsp> headCallback, Callbacks.ResultCallback<SyncFileTailRsp> tailCallback, OpusDecoder dataSink);

    void queryStorage(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<StorageRsp> callback);

    /**
     * startSec and next select which record sessions are returned.
     */
    void queryRecords(long startSec, boolean next, Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<GetRecSessionsRsp> callback);
}
