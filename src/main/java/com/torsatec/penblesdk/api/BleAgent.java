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
     * Check agent is ready for access device.
     *
     * @return ready
     */
    boolean isReady();

    /**
     * Check agent has been connected or connecting to device.
     *
     * @return busy
     */
    boolean isBusy();

    /**
     * Try connect to device.
     */
    void connect(Callbacks.BoolCallback callback);

    /**
     * Ends the link to the device.
     */
    void close();

    /**
     * Get device MTU packet length.
     *
     * @return packet length
     */
    int getMtu();

    void setListener(DeviceCallback listener);

    DeviceCallback getListener();

    /**
     * True once the link is up and the handshake is done.
     */
    boolean isScanning();

    boolean setDebug(boolean debug);

    /**
     * 更新device sn
     */
    void setSerialNumber(BleDevice current, String serialNumber);

    /**
     * Progress and the final result arrive through the FileCallback.
     */
    void bindDevice(String sn, String key, String dn, Callbacks.FileCallback callback);

    boolean enableNotify(boolean status);

    BleDevice getDeviceInfo();

    ConnectState getState();

    void readInfo(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<RecordStopRsp> callback);

    void readStatus(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<RecordPauseRsp> callback);

    void readFileList(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<RecordStartRsp> callback, OpusDecoder pcmConvert);

    void fetchFile(long fileInfo, long startOffset, long endOffset, Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<SyncFileHeadRsp> headCallback, Callbacks.ResultCallback<SyncFileTailRsp> tailCallback, OpusDecoder pcmConvert);

    void readStatistics(Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<StorageRsp> callback);

    /**
     * timestamp and next select which record sessions are returned.
     */
    void queryRecords(long timestamp, boolean next, Callbacks.BoolCallback readSuccess, Callbacks.ResultCallback<GetRecSessionsRsp> callback);
}
