/*
 * Implements BleAgent on top of BluetoothLeOperation. It scans, connects and runs a multi-step
 * handshake, then offers request methods that send packed commands and parse the replies into
 * response objects. A connection runs in this order: connectDevice starts the link; the CONNECTED
 * state triggers notification setup and the handshake; the SN is checked, the battery is read and
 * the time is synced. Only a successful time sync reports CONNECTED to the listener. Message 1 on
 * one Handler is the shared timeout for that whole sequence, and every failure goes through
 * onConnectFailed. syncFile tracks the expected byte offset and, on a gap, stops and restarts the
 * transfer from the last good byte.
 */
package com.torsatec.penblesdk.ble.agent;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torsatec.penblesdk.BleErrorCodes.ConnectBleError;
import com.torsatec.penblesdk.BleErrorCodes.ScanError;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.decode.OpusDecoder;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.Callbacks.BoolCallback;
import com.torsatec.penblesdk.core.Callbacks.FileCallback;
import com.torsatec.penblesdk.core.Callbacks.ResultCallback;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.protocol.request.binary.packet.GetStatusCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.QueryInfoCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.RebootCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.ResetCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetAlarmCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetModeCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetPasswordCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetRgbCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetSizeCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetSwitchCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetVolumeCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.StartCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SyncTimeCmd;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.BattStatusRsp;
import com.torsatec.penblesdk.reply.DeviceInfoRsp;
import com.torsatec.penblesdk.reply.GetRecSessionsRsp;
import com.torsatec.penblesdk.reply.GetSsnRsp;
import com.torsatec.penblesdk.reply.GetStateRsp;
import com.torsatec.penblesdk.reply.RecordPauseRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.StatusRsp;
import com.torsatec.penblesdk.reply.StorageRsp;
import com.torsatec.penblesdk.reply.SyncFileHeadRsp;
import com.torsatec.penblesdk.reply.SyncFileTailRsp;
import com.torsatec.penblesdk.reply.SyncRecFileStopRsp;
import com.torsatec.penblesdk.reply.SyncStatFileRsp;
import com.torsatec.penblesdk.reply.TimeSyncRsp;
import com.torsatec.penblesdk.utils.BleScanParser;
import com.torsatec.penblesdk.utils.ExecutorUtils;
import com.torsatec.penblesdk.utils.OtaPushHelper;
import com.torsatec.penblesdk.utils.PacketSession;
import com.torsatec.penblesdk.utils.RecordAuthManager;
import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.StatisticsCollector;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Per-connection state lives in plain fields written from BLE callbacks, the timeout Handler and
 * the connect worker thread alike. resetConnection is where most of it is cleared.
 */
public class BleAgentImpl implements BleAgent {
    private Context context;
    private String appKey;
    /**
     * Carries message 1, the single timeout for connect, handshake and time sync. Each phase
     * removes and re-posts that one message; there are no separate timers.
     */
    private TimeoutHandler timeoutHandler;

    /**
     * -1 means unknown and is restored by resetConnection. It is overwritten by the initial
     * battery read, by type 9 replies, by syncBatteryLevel and by the link-layer battery callback.
     */
    private int batteryLevel = -1;
    private boolean charging = false;
    /**
     * True once the device accepted the handshake with status 0. isConnected and getState depend
     * on it, and onConnectFailed leaves an SN-authorized link alone when it is set.
     */
    private boolean handshakeDone = false;
    /**
     * Set when the first handshake reply of type 1 arrives. If the SN is not authorized,
     * onConnectFailed then sends connect(null) instead of disconnecting.
     */
    private boolean gattReady = false;

    /**
     * Value given to connectDevice and packed into both SetPasswordCmd sends. Null or empty aborts
     * the handshake with UUID_IS_EMPTY.
     */
    private String handshakeUuid;
    private BleDevice connectedDevice;
    /**
     * Copied from DeviceInfoRsp getters as they are named there: protocolVersion from
     * getPortVersion, deviceFirmware from getTimezone, deviceModel from getFlags, audioChannel
     * from getMode. protocolVersion later feeds PacketSession in queryRecords.
     */
    private int protocolVersion;
    private int deviceFirmware;
    private int deviceModel;
    private int audioChannel;
    private boolean supportWifi = false;
    /**
     * Handshake delay in milliseconds. It stays -1, meaning setHandshakeTimeout does nothing,
     * unless the device's product id is 702.
     */
    private long handshakeTimeout = -1;
    /**
     * Set by close so that the next disconnect reaches the listener as a plain state change rather
     * than a connect failure. connectDevice clears it.
     */
    private boolean stopRequested = false;
    /**
     * Mirrors GetStateRsp.isUsbState() from the latest type 3 notification; resetConnection clears
     * it.
     */
    private boolean statisticsPending = false;
    /**
     * Guards connectDevice against overlapping calls and is cleared at the end of the connect
     * worker task.
     */
    private boolean connecting = false;
    /**
     * Attempt counters for syncBatteryLevel and syncTime. Callers zero them before the first
     * attempt, and a count above 3 ends the connect.
     */
    private int batteryRetryCount = 0;
    private int syncTimeRetryCount = 0;
    private int retryCount = 0;
    /**
     * Shared by every syncFile callback. It is true while a stop sent after a detected gap is
     * outstanding. Both stopFileSync and syncFile clear it before they send.
     */
    boolean packetLossStopSync = false;
    /**
     * Counts write failures of a resumed syncFile. Any successful write or any non-resumed result
     * resets it to 0.
     */
    private int syncFileRetryCount = 0;

    /**
     * Link layer. Every command goes through its sendData, and every link event comes back through
     * connectionListener.
     */
    BluetoothLeOperation bleManager;
    /**
     * May be null. Every event checks it and is dropped when no listener is set.
     */
    private DeviceCallback agentListener;
    /**
     * Receives all link-layer events. Each listener call is wrapped in try/catch, so a throwing
     * listener is only logged and cannot break the BLE callback path.
     */
    private BluetoothLeOperation.BleCallback connectionListener = new BluetoothLeOperation.BleCallback() {
        @Override
        public void onScanResult(ScanResult result) {
            // Scan results with an empty name or MAC are never reported.
            BleDevice device = BleScanParser.parseScanResult(result);
            if (!TextUtils.isEmpty(device.getName()) && !TextUtils.isEmpty(device.getMac()) && agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            agentListener.onDeviceScanned(device);
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "scanBtDevice-" + device, e);
                        }
                    }
                }, "scanBaleDeviceReceiver");
            }
        }

        @Override
        public void onScanFailed(final int errCode) {
            if (agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The raw error code is mapped through ScanError.fromErrCode before it
                            // reaches the listener.
                            agentListener.onScanError(ScanError.fromErrCode(errCode));
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "scanFailed-" + errCode, e);
                        }
                    }
                }, "scanFail");
            }
        }

        @Override
        public void onStateChanged(final ConnectState state) {
            // CONNECTED is not forwarded from here. The listener sees CONNECTED only from syncTime
            // after the whole sequence; until then getState reports CONNECTING.
            switch (state) {
                case CONNECTED:
                    onConnected();
                    return;
                case TURNING_OFF:
                case OFF:
                case DISCONNECTED:
                    // Each of the three down states cancels the pending timeout, so it cannot fire
                    // a TIMEOUT after the link is gone.
                    timeoutHandler.removeMessages(1);
                    // A running OTA push is cancelled on any of these states.
                    if (isOtaPushRunning()) {
                        cancelOtaPush();
                    }
                    // After a finished handshake or a close() request, the state resets and falls
                    // through to the forward below. A link lost mid-handshake with a device still
                    // set is reported as CONNECT_BLE_FAIL instead, and the state change itself is
                    // not forwarded. With no device set, nothing is reset and the state is
                    // forwarded.
                    if (handshakeDone || stopRequested) {
                        resetConnection();
                    } else if (connectedDevice != null) {
                        resetConnection();
                        if (agentListener != null) {
                            ExecutorUtils.executeOnce(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_BLE_CONNECT_FAIL);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "bleConnectFail-" + ConnectBleError.CONNECT_BLE_FAILED_BLE_CONNECT_FAIL, e);
                                    }
                                }
                            }, "bleConnectFail");
                        }
                        return;
                    }
                default:
                    break;
            }

            if (agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            agentListener.onConnectionStateChanged(state);
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "btStatusChange-" + state, e);
                        }
                    }
                }, "btStatusChange");
            }
        }

        @Override
        public void onMtuChanged(final int mtu, final int status) {
            if (agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A status of 0 is passed on as true; any other status is passed as
                            // false.
                            agentListener.onMtuChanged(mtu, status == 0);
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "mtuChange-" + mtu, e);
                        }
                    }
                }, "mtuChange");
            }
        }

        @Override
        public void onBatteryLevel(final int level) {
            // Only a changed level is reported. Unlike the other events here, the listener is
            // called directly on the thread that delivered this callback.
            if (batteryLevel != level) {
                batteryLevel = level;
                if (agentListener != null) {
                    try {
                        agentListener.onBatteryLevel(batteryLevel);
                    } catch (Exception e) {
                        SdkLogger.warn("BleAgentImpl", "batteryLevelUpdate-" + level, e);
                    }
                }
            }
        }

        @Override
        public void onSendFailed() {
            // Only forwarded as onSendFailDisconnect; this method changes no agent state.
            SdkLogger.warn("BleAgentImpl", "--- sendMoreFailDisconnect ---");
            if (agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            agentListener.onSendFailDisconnect();
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "sendMoreFailDisconnect-", e);
                        }
                    }
                }, "sendMoreFailDisconnect");
            }
        }

        @Override
        public void onReadRssi(final int rssi, int status) {
            // The status argument is not checked, so every reading is forwarded.
            if (agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            agentListener.onRssiUpdated(rssi);
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "rssiChange-" + rssi, e);
                        }
                    }
                }, "rssiChange");
            }
        }

        @Override
        public void onNotify(byte[] value) {
            GetStateRsp stateRsp;
            Runnable runnable;
            String name;
            // Handles incoming notifications. Byte 0 equal to 1 marks a reply, and the 16-bit
            // value at offset 1 chooses the parser. Packets whose byte 0 is not 1, unknown types
            // and packets that fail to parse are all dropped.
            if (TntBleCommUtils.getInstance().readInt8(value, 0) == 1) {
                switch (TntBleCommUtils.getInstance().readInt16(value, 1)) {
                    case 3:
                        try {
                            stateRsp = new GetStateRsp(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                            stateRsp = null;
                        }
                        if (agentListener != null && stateRsp != null) {
                            // Stored before the listener task is handed off; resetConnection
                            // clears it.
                            statisticsPending = stateRsp.isUsbState();
                            final GetStateRsp finalStateRsp = stateRsp;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onDeviceState(finalStateRsp);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "deviceStatusRsp-" + finalStateRsp, e);
                                    }
                                }
                            };
                            name = "deviceStatusRsp";
                            ExecutorUtils.executeOnce(runnable, name);
                        }
                        break;
                    case 6:
                        // Parse failures of types 6, 20, 23 and 50 are swallowed without a trace,
                        // while types 3, 9 and 10 print the stack trace.
                        StorageRsp storageRsp = null;
                        try {
                            storageRsp = new StorageRsp(value);
                        } catch (Exception e) {
                        }
                        if (agentListener != null && storageRsp != null) {
                            final StorageRsp finalStorageRsp = storageRsp;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onStorageWarning(finalStorageRsp);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "deviceOpStorageRsp-" + finalStorageRsp, e);
                                    }
                                }
                            };
                            name = "deviceOpStorageRsp";
                            ExecutorUtils.executeOnce(runnable, name);
                        }
                        break;
                    case 9:
                        BattStatusRsp battStatusRsp = null;

                        try {
                            battStatusRsp = new BattStatusRsp(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A type 9 packet that fails to parse returns from onNotify altogether.
                        if (battStatusRsp == null) {
                            return;
                        }

                        // Level and charging are compared separately, so one packet can raise both
                        // events or neither. Example: level 80 stays 80 but charging goes from
                        // false to true, so only onChargingChanged fires.
                        if (batteryLevel != battStatusRsp.getLevel()) {
                            batteryLevel = battStatusRsp.getLevel();
                            if (agentListener != null) {
                                ExecutorUtils.executeOnce(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            agentListener.onBatteryLevel(batteryLevel);
                                        } catch (Exception e) {
                                            SdkLogger.warn("BleAgentImpl", "batteryLevelUpdate", e);
                                        }
                                    }
                                }, "batteryLevelUpdate");
                            }
                        }

                        if (charging != battStatusRsp.isCharging()) {
                            charging = battStatusRsp.isCharging();
                            if (agentListener != null) {
                                ExecutorUtils.executeOnce(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            agentListener.onChargingChanged(charging);
                                        } catch (Exception e) {
                                            SdkLogger.warn("BleAgentImpl", "chargingStatusChange", e);
                                        }
                                    }
                                }, "chargingStatusChange");
                            }
                        }
                        break;
                    case 10:
                        // Type 10 is parsed as StatusRsp and delivered through onSwitchWifiMode.
                        StatusRsp rsp = null;
                        try {
                            rsp = new StatusRsp(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (agentListener != null && rsp != null) {
                            final StatusRsp finalSwitchWifiModeRsp = rsp;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onSwitchWifiMode(finalSwitchWifiModeRsp);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "deviceSwitchWifiMode-" + finalSwitchWifiModeRsp, e);
                                    }
                                }
                            };
                            name = "deviceSwitchWifiMode";
                            ExecutorUtils.executeOnce(runnable, name);
                        }
                        break;
                    case 20:

                        // Types 20 and 23 arriving here go to onRecordStarted and onRecordStopped.
                        // startRecord and stopRecord wait on the same type numbers.
                        RecordStartRsp recordStartRsp = null;
                        try {
                            recordStartRsp = new RecordStartRsp(value);
                        } catch (Exception e) {
                        }
                        if (agentListener != null && recordStartRsp != null) {
                            final RecordStartRsp finalRecordStartRsp = recordStartRsp;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onRecordStarted(finalRecordStartRsp);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "deviceOpRecordStart-" + finalRecordStartRsp, e);
                                    }
                                }
                            };
                            name = "deviceOpRecordStart";
                            ExecutorUtils.executeOnce(runnable, name);
                        }
                        break;
                    case 23:

                        RecordStopRsp recordStopRsp = null;
                        try {
                            recordStopRsp = new RecordStopRsp(value);
                        } catch (Exception e) {
                        }
                        if (agentListener != null && recordStopRsp != null) {
                            final RecordStopRsp finalRecordStopRsp = recordStopRsp;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onRecordStopped(finalRecordStopRsp);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "deviceOpRecordStop-" + finalRecordStopRsp, e);
                                    }
                                }
                            };
                            name = "deviceOpRecordStop";
                            ExecutorUtils.executeOnce(runnable, name);
                        }
                        break;
                    case 50:
                        // Type 50 is parsed as AppFotaPushRsp and goes to onFotaResult.
                        AppFotaPushRsp fotaPushRsp = null;
                        try {
                            fotaPushRsp = new AppFotaPushRsp(value);
                        } catch (Exception e) {
                        }
                        if (agentListener != null && fotaPushRsp != null) {
                            final AppFotaPushRsp finalFotaPushRsp = fotaPushRsp;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        agentListener.onFotaResult(finalFotaPushRsp);
                                    } catch (Exception e) {
                                        SdkLogger.warn("BleAgentImpl", "deviceFotaResult-" + finalFotaPushRsp, e);
                                    }
                                }
                            };
                            name = "deviceFotaResult";
                            ExecutorUtils.executeOnce(runnable, name);
                        }
                        break;
                }
            }
        }
    };

    /**
     * connectionListener is attached as the last step, so link events only start once every field,
     * including bleManager and timeoutHandler, is set.
     */
    public BleAgentImpl(Context context, String appKey) {
        logInfo("--- create ---");
        this.context = context;
        this.appKey = appKey;
        // Handler's no-argument constructor binds to the Looper of the current thread, so the
        // agent must be constructed on a thread that has one.
        this.timeoutHandler = new TimeoutHandler();
        this.bleManager = BluetoothLeOperation.createInstance(context.getApplicationContext());
        this.bleManager.setCallback(this.connectionListener);
    }

    /**
     * Prepares notifications before the handshake. For protocol 5 and above (isNewBatteryService)
     * it enables data notify and then handshakes. Older devices first turn on battery notify, read
     * the level once, then enable data notify. A false return means the request was not issued;
     * both that and a non-zero errorCode end in HANDSHAKE_CMD_SEND_FAIL.
     */
    private void onConnected() {
        if (this.isNewBatteryService()) {
            this.logInfo("New Battery Service");
            if (!this.bleManager.enableNotify(new ByteCallback() {
                @Override
                public void onResult(byte[] data, int errorCode) {
                    if (errorCode != 0) {
                        logError("setDataNotify:error-" + errorCode);
                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                    } else {
                        handshake();
                    }
                }
            })) {
                logError("setDataNotify:fail");
                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        } else {
            //setBatteryNotify 后setDataNotify
            if (!this.bleManager.setBatteryNotify(true, new ByteCallback() {
                @Override
                public void onResult(byte[] data, int errorCode) {
                    if (errorCode != 0) {
                        logError("setBatteryLevelNotify:error-" + errorCode);
                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                    } else {
                        if (!bleManager.readBatteryLevel(new ByteCallback() {
                            @Override
                            public void onResult(byte[] data, int errorCode) {
                                if (errorCode != 0) {
                                    logError("readBatteryLevel:error-" + errorCode);
                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                                } else {
                                    if (data != null && data.length > 0) {
                                        // data[0] is a signed byte, so levels 0 to 127 carry over
                                        // unchanged. This read seeds batteryLevel for older
                                        // devices, because syncBatteryLevel skips the battery
                                        // query for them.
                                        batteryLevel = data[0];
                                    }

                                    if (!bleManager.enableNotify(new ByteCallback() {
                                        @Override
                                        public void onResult(byte[] data, int errorCode) {
                                            if (errorCode != 0) {
                                                logError("setDataNotify:error-" + errorCode);
                                                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                                            } else {
                                                handshake();
                                            }
                                        }
                                    })) {
                                        logError("setDataNotify:fail");
                                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                                    }
                                }
                            }
                        })) {
                            logError("readBatteryLevel:fail");
                            onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                        }
                    }
                }
            })) {
                logError("setBatteryLevelNotify:fail");
                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        }
    }

    /**
     * First handshake send: SetPasswordCmd with second argument 0 (secondHandshake passes 1),
     * waiting on reply types 1 and 2. Type 1 is a DeviceInfoRsp that settles the handshake in one
     * round, followed by a separate getSsn. Type 2 is a GetSsnRsp that leads to secondHandshake.
     */
    private void handshake() {
        if (!TextUtils.isEmpty(this.handshakeUuid)) {
            if (!this.bleManager.sendData(new int[]{1, 2}, (new SetPasswordCmd(
                    this.bleManager.getMtuSize(),
                    0,
                    this.handshakeUuid,
                    this.connectedDevice.getProtocolVersion())).pack(), new ByteCallback() {
                @Override
                public void onResult(byte[] data, int errorCode) {
                    if (errorCode != 0) {
                        logError("HandShakeReq:error-" + errorCode);
                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                        return;
                    }

                    // Devices reporting protocol version below 3 get the handshake timer here;
                    // newer ones get it after the write in secondHandshake. setHandshakeTimeout
                    // ignores values of 0 or less, so this acts only when handshakeTimeout was set
                    // for product 702.
                    if (connectedDevice.getProtocolVersion() < 3) {
                        setHandshakeTimeout(handshakeTimeout);
                    }
                }
            }, new PacketCallback() {
                @Override
                public void onPacket(byte[] data) {
                    // Packets whose byte 0 is not 1 are ignored, which leaves the pending timeout
                    // to end the attempt.
                    if (TntBleCommUtils.getInstance().readInt8(data, 0) == 1) {
                        int callbackType = TntBleCommUtils.getInstance().readInt16(data, 1);
                        DeviceInfoRsp infoRsp;

                        switch (callbackType) {
                            case 1:
                                try {
                                    infoRsp = new DeviceInfoRsp(data);
                                } catch (Exception e) {
                                    SdkLogger.error("BleAgentImpl", e);
                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                    break;
                                }

                                // The fields are copied before the status is checked, so they
                                // change even when the device refuses the handshake.
                                protocolVersion = infoRsp.getPortVersion();
                                deviceFirmware = infoRsp.getTimezone();
                                deviceModel = infoRsp.getFlags();
                                audioChannel = infoRsp.getMode();
                                supportWifi = infoRsp.isSupportWifi();
                                logInfo("audioChannel:" + audioChannel);
                                logInfo("supportWifi:" + supportWifi);
                                // These statics are process-wide defaults. The payload size is
                                // audioChannel times 80; for example, 2 channels give 160.
                                TntAgent.defaultChannelCount = audioChannel;
                                TntAgent.defaultPayloadSize = audioChannel * 80;
                                gattReady = true;
                                // handshakeDone turns true here, before the SN check, battery read
                                // and time sync. isConnected can therefore report true while those
                                // steps are still running.
                                handshakeDone = infoRsp.getStatus() == 0;
                                logInfo("old HandShakeRsp: " + infoRsp.toString());

                                // Status 0 continues; 2 and 3 map to their own errors; 1 and any
                                // other value give HANDSHAKE_FAIL.
                                switch (infoRsp.getStatus()) {
                                    case 0:
                                        // On this path the SN comes from a separate getSsn
                                        // request. Battery sync starts only if checkSn left the SN
                                        // authorized; otherwise checkSn has already raised
                                        // SN_NOT_MATCH.
                                        getSsn(new BoolCallback() {
                                            @Override
                                            public void onSuccess(boolean success) {
                                                if (!success) {
                                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                                                }
                                            }
                                        }, new ResultCallback<GetSsnRsp>() {
                                            @Override
                                            public void onData(GetSsnRsp getSsnRsp) {
                                                // A reply that failed to parse comes as null.
                                                if (getSsnRsp == null) {
                                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                                    return;
                                                }
                                                checkSn(getSsnRsp.getSsn());
                                                if (RecordAuthManager.getInstance().isSnAuthorized()) {
                                                    batteryRetryCount = 0;
                                                    syncBatteryLevel();
                                                }
                                            }
                                        });
                                        break;
                                    case 1:
                                    default:
                                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                        break;
                                    case 2:
                                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_DEVICE_RECORDING);
                                        break;
                                    case 3:
                                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE);
                                }
                                break;
                            case 2:
                                // The connect timeout is cancelled here. secondHandshake re-arms
                                // it only when handshakeTimeout is positive, so for other products
                                // the remaining steps run without message 1 pending.
                                timeoutHandler.removeMessages(1);
                                GetSsnRsp getSsnRsp;
                                try {
                                    getSsnRsp = new GetSsnRsp(data);
                                } catch (Exception e) {
                                    SdkLogger.warn("BleAgentImpl", e, "GetSsnRsp:fail");
                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                    break;
                                }

                                SdkLogger.info("BleAgentImpl", "getSsnRsp:" + getSsnRsp);
                                // secondHandshake sends nothing unless checkSn left the SN
                                // authorized.
                                checkSn(getSsnRsp.getSsn());
                                secondHandshake();
                                break;
                            default:
                                // Any other reply type fails the handshake.
                                SdkLogger.warn("BleAgentImpl", "HandShakeReq:fail-callbackType:" + callbackType);
                                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                break;
                        }
                    }
                }
            })) {
                SdkLogger.warn("BleAgentImpl", "HandShakeReq:one--sendFail");
                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        } else {
            onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_UUID_IS_EMPTY);
        }
    }


    /**
     * Replaces whatever remains of message 1 with a fresh delay and tells the listener the new
     * value. Example: connect armed 10000 ms, and after the handshake write the timer restarts at
     * 30000 ms. A value of 0 or less leaves the existing timer untouched and tells the listener
     * nothing.
     */
    private void setHandshakeTimeout(final long handshakeTimeout) {
        if (handshakeTimeout > 0) {
            SdkLogger.warn("BleAgentImpl", "HandShakeReq:handshakeTimeout-changeTo " + handshakeTimeout);
            timeoutHandler.removeMessages(1);
            if (agentListener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            agentListener.onHandshakeTimeoutChanged(handshakeTimeout);
                        } catch (Exception e) {
                            SdkLogger.warn("BleAgentImpl", "handshakeTimeoutChangeTo-" + handshakeTimeout, e);
                        }
                    }
                }, "handshakeWaitSure");
            }
            timeoutHandler.sendEmptyMessageDelayed(1, handshakeTimeout);
        }
    }

    /**
     * Second handshake send: SetPasswordCmd with 1, waiting on type 1 only. The reply is parsed as
     * DeviceInfoRsp without checking byte 0 or the type field. On status 0 the device fields are
     * copied, handshakeDone is set and battery sync begins. If the SN is not authorized, nothing
     * is sent and no failure is raised here.
     */
    private void secondHandshake() {
        logInfo("twoHandshake");
        if (RecordAuthManager.getInstance().isSnAuthorized()) {
            if (!this.bleManager.sendData(new int[]{1}, (new SetPasswordCmd(
                            this.bleManager.getMtuSize(),
                            1,
                            this.handshakeUuid,
                            this.connectedDevice.getProtocolVersion())).pack(),
                    new ByteCallback() {
                        @Override
                        public void onResult(byte[] data, int errorCode) {
                            if (errorCode != 0) {
                                logError("HandShakeReq:error-" + errorCode);
                                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                                return;
                            }

                            // The handshake timer starts only after the device acknowledges the
                            // write.
                            setHandshakeTimeout(handshakeTimeout);
                        }
                    },
                    new PacketCallback() {
                        @Override
                        public void onPacket(byte[] data) {
                            // A reply that cannot be parsed ends the connect with HANDSHAKE_FAIL.
                            DeviceInfoRsp infoRsp;
                            try {
                                infoRsp = new DeviceInfoRsp(data);
                            } catch (Exception e) {
                                SdkLogger.error("BleAgentImpl", e);
                                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                return;
                            }

                            logInfo("twoHandshakeRsp: " + infoRsp.toString());

                            // Same status mapping as the first reply: 0 succeeds, 2 and 3 get
                            // their own errors, and everything else gives HANDSHAKE_FAIL.
                            switch (infoRsp.getStatus()) {
                                case 0:
                                    protocolVersion = infoRsp.getPortVersion();
                                    deviceFirmware = infoRsp.getTimezone();
                                    deviceModel = infoRsp.getFlags();
                                    audioChannel = infoRsp.getMode();
                                    supportWifi = infoRsp.isSupportWifi();
                                    logInfo("audioChannel:" + audioChannel);
                                    logInfo("supportWifi:" + supportWifi);
                                    TntAgent.defaultChannelCount = audioChannel;
                                    TntAgent.defaultPayloadSize = audioChannel * 80;
                                    handshakeDone = true;
                                    batteryRetryCount = 0;
                                    syncBatteryLevel();
                                    break;
                                case 1:
                                default:
                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                                    break;
                                case 2:
                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_DEVICE_RECORDING);
                                    break;
                                case 3:
                                    onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE);
                            }
                        }
                    })) {
                SdkLogger.warn("BleAgentImpl", "HandShakeReq:two--sendFail");
                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        }

    }

    /**
     * Queries the battery, allowing up to four attempts. Each failed write or null reply raises
     * batteryRetryCount, and a count above 3 fails the connect. Example from 0: the first three
     * failures bring it to 1, 2 and 3 and retry; the fourth makes 4 and raises
     * HANDSHAKE_CMD_SEND_FAIL. Older devices skip the query because onConnected already read the
     * level.
     */
    private void syncBatteryLevel() {
        logInfo("getBatLevelCount:" + batteryRetryCount);
        if (this.isNewBatteryService()) {
            this.getBatteryLevel(new BoolCallback() {
                @Override
                public void onSuccess(boolean success) {
                    if (!success) {
                        ++batteryRetryCount;
                        if (batteryRetryCount > 3) {
                            logError("setBatteryLevelNotify:fail");
                            onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                        } else {
                            syncBatteryLevel();
                        }
                    }
                }
            }, new ResultCallback<BattStatusRsp>() {
                @Override
                public void onData(BattStatusRsp battStatusRsp) {
                    if (battStatusRsp != null) {
                        // Stored without notifying the listener; onBatteryLevel events fire only
                        // for later changes.
                        batteryLevel = battStatusRsp.getLevel();
                        charging = battStatusRsp.isCharging();
                        syncTimeRetryCount = 0;
                        syncTime();
                    } else {
                        ++batteryRetryCount;
                        if (batteryRetryCount > 3) {
                            logError("setBatteryLevelNotify:fail");
                            onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
                        } else {
                            syncBatteryLevel();
                        }
                    }
                }
            });
        } else {
            logInfo("old battery service");
            syncTimeRetryCount = 0;
            syncTime();
        }
    }

    /**
     * Uses the same four-attempt pattern with syncTimeRetryCount and fails with SYNC_TIME_FAIL. A
     * non-null reply ends the connect sequence.
     */
    private void syncTime() {
        logInfo("syncTimeCount:" + syncTimeRetryCount);
        this.sendTimeSync(new BoolCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (!success) {
                    ++syncTimeRetryCount;
                    if (syncTimeRetryCount > 3) {
                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_SYNC_TIME_FAIL);
                    } else {
                        syncTime();
                    }
                }
            }
        }, new ResultCallback<TimeSyncRsp>() {
            @Override
            public void onData(TimeSyncRsp timeSyncRsp) {
                if (timeSyncRsp != null) {
                    // Removing message 1 here stops the timer for the whole sequence, and only now
                    // is CONNECTED reported to the listener.
                    timeoutHandler.removeMessages(1);
                    if (agentListener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    agentListener.onConnectionStateChanged(ConnectState.CONNECTED);
                                } catch (Exception e) {
                                    SdkLogger.warn("BleAgentImpl", "syncTime-" + syncTimeRetryCount, e);
                                }
                            }
                        }, "btStatusChange");
                    }
                } else {
                    ++syncTimeRetryCount;
                    if (syncTimeRetryCount > 3) {
                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_SYNC_TIME_FAIL);
                    } else {
                        syncTime();
                    }
                }
            }
        });
    }

    /**
     * Pulls statistics in batches, starting from the given value. Packets go to
     * StatisticsCollector. After a completed batch that the collector accepted, the next request
     * uses the reply's date as its argument, so the chain continues until a reply carries a reason
     * of 0 or more or an upload fails.
     */
    private void syncStatistics(final int index) {
        // The sendData call sits inside the log message, so the request is sent whenever this
        // runs, and its boolean result is what gets logged.
        SdkLogger.info("BleAgentImpl", index + " sendMsg syncStatistics:" + this.bleManager.sendData(new int[]{61}, (new SetSizeCmd(index)).pack(), new ByteCallback() {
            @Override
            public void onResult(byte[] data, int errorCode) {
                if (errorCode == 0) {
                    // The collector is tagged with the scan-time SN once the request write
                    // succeeds.
                    StatisticsCollector.getInstance().setDeviceSn(connectedDevice.getSn());
                } else {
                    SdkLogger.warn("BleAgentImpl", index + " syncStatistics: " + Arrays.toString(data) + " errorCode: " + errorCode);
                }
            }
        }, new PacketCallback() {
            @Override
            public void onPacket(byte[] data) {
                SyncStatFileRsp rsp;
                try {
                    rsp = new SyncStatFileRsp(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    rsp = null;
                }
                SdkLogger.debug("BleAgentImpl", index + " syncStatistics result: " + rsp);
                if (rsp != null) {
                    boolean uploadOk = StatisticsCollector.getInstance().processPacket(rsp);
                    // A reason of 0 or more stops listening on 61 and ends the chain.
                    if (rsp.getReason() >= 0) {
                        bleManager.removeResponse(61);
                        SdkLogger.warn("BleAgentImpl", rsp.getDate() + " syncStatistics Reason:" + rsp.getReason());
                    } else {
                        // The last packet of a batch has index total minus 1; for example, with
                        // total 3 it is index 2. Listening on 61 stops there whatever the upload
                        // result.
                        if (rsp.getTotal() == rsp.getIndex() + 1) {
                            bleManager.removeResponse(61);
                            if (uploadOk) {
                                BleAgentImpl.this.syncStatistics(rsp.getDate());
                            } else {
                                SdkLogger.warn("BleAgentImpl", rsp.getDate() + " uploadStatistics Fail");
                            }
                        }
                    }
                }
            }
        }));
    }

    /**
     * Sends a SetVolumeCmd built from the given value and waits on reply 23. callback gets the
     * write result, and resultCallback gets the parsed reply, or null when parsing fails. A send
     * that could not be issued reports false. The request methods below follow this same pattern.
     */
    private void stopRecord(int statistics, final BoolCallback callback, final ResultCallback<RecordStopRsp> resultCallback) {
        if (!this.bleManager.sendData(new int[]{23}, (new SetVolumeCmd(statistics)).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        RecordStopRsp rsp;
                        try {
                            rsp = new RecordStopRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }

                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }
                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Works like stopRecord, but with SetModeCmd and reply 20.
     */
    private void startRecord(int statistics, final BoolCallback callback, final ResultCallback<RecordStartRsp> resultCallback, final OpusDecoder dataSink) {
        if (!this.bleManager.sendData(new int[]{20}, (new SetModeCmd(statistics)).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        RecordStartRsp rsp;
                        try {
                            rsp = new RecordStartRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }

                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }

                        // With a dataSink and a status of 0, the session is fetched at once from
                        // rsp.getStart() with end offset 0. The file request's write result goes
                        // to the same callback, so callback can fire twice: once for the start
                        // command and once for the fetch.
                        if (dataSink != null && rsp != null && rsp.getStatus() == 0L) {
                            BleAgentImpl.this.fetchFile(rsp.getSessionId(), rsp.getStart(), 0L,
                                    new BoolCallback() {
                                        @Override
                                        public void onSuccess(boolean success) {
                                            if (callback != null) {
                                                callback.onSuccess(success);
                                            }
                                        }
                                    }, null, null, dataSink);
                        }
                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Streams file bytes from startOffset into dataSink over reply types 1 and 2. Each call
     * creates one PacketCallback that tracks lastPosition, the next byte expected. In-order data
     * packets advance it; a gap ahead triggers stopFileSync and then a new resumed syncFile from
     * lastPosition. resume marks such restarts: failed writes are retried, resendPending starts
     * set, and the repeated head reply is hidden. A null dataSink returns without calling
     * callback.
     */
    final void syncFile(final long sessionId, final long startOffset, final long endOffset, final boolean resume, final BoolCallback callback, final ResultCallback<SyncFileHeadRsp> headCallback, final ResultCallback<SyncFileTailRsp> tailCallback, final OpusDecoder dataSink) {
        if (dataSink == null) {
            return;
        }

        // Cleared before each send so that a stop left over from an earlier gap does not apply to
        // this transfer.
        this.packetLossStopSync = false;
        if (!this.bleManager.sendData(new int[]{28, 29}, (new SetRgbCmd(sessionId, startOffset, endOffset)).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        // A resumed transfer retries a failed write while syncFileRetryCount stays
                        // below 3. Trace from 0: the first failure makes 1 and retries, the second
                        // makes 2 and retries, the third makes 3 and reports false. Every other
                        // result resets the count to 0.
                        if (errorCode != 0 && resume) {
                            ++syncFileRetryCount;
                            if (syncFileRetryCount < 3) {
                                syncFile(sessionId, startOffset, endOffset, true, callback, headCallback, tailCallback, dataSink);
                                return;
                            }
                        } else {
                            syncFileRetryCount = 0;
                        }

                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                }, new PacketCallback() {
                    // The next file offset expected. It starts at startOffset and grows by each
                    // accepted payload length.
                    private long lastPosition;
                    // True while stale packets from before a restart may still arrive. Gaps and
                    // lower offsets are dropped, and a good head is hidden, until a packet lands
                    // exactly on lastPosition.
                    private boolean resendPending;
                    // Set once a restart has been scheduled. The watchdog, the stop reply, an
                    // empty packet and the tail each check it, so one callback instance starts at
                    // most one new sync.
                    private boolean finished;
                    // Milliseconds left before the watchdog acts; startTimeoutWatch resets it to
                    // 5000.
                    private long timeoutCountdown;
                    // Non-null only while the watchdog runs. stopTimeoutWatch nulls it, and the
                    // loop checks this to quit early.
                    private ThreadPoolExecutor watchdogExecutor;
                    private Runnable watchRunnable;

                    {
                        this.lastPosition = startOffset;
                        this.resendPending = resume;
                        this.finished = false;
                        this.timeoutCountdown = 5000L;
                        this.watchdogExecutor = null;
                        this.watchRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Counts down in 10 ms sleeps. Every startTimeoutWatch call resets
                                // the countdown, so the watchdog fires about 5 s after the last
                                // gap packet seen while a stop is pending.
                                while (timeoutCountdown >= 0L) {
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                        SdkLogger.error("BleAgentImpl", e);
                                    }

                                    timeoutCountdown -= 10L;
                                    if (watchdogExecutor == null || watchdogExecutor.isShutdown()) {
                                        return;
                                    }
                                }
                                // If the countdown runs out with the stop still pending, the
                                // watchdog restarts the sync from lastPosition itself, unless
                                // another path already did.
                                if (packetLossStopSync && watchdogExecutor != null && !watchdogExecutor.isShutdown()) {
                                    if (finished) {
                                        return;
                                    }
                                    finished = true;
                                    logInfo("---handleMessage isPacketLossStopSync---");
                                    ExecutorUtils.executeOnce(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleAgentImpl.this.syncFile(sessionId, lastPosition, endOffset, true, callback, headCallback, tailCallback, dataSink);
                                        }
                                    }, "syncFileStart");
                                }
                                stopTimeoutWatch();
                            }
                        };
                    }

                    // The executor is created only once per run; later calls just push the
                    // deadline back to 5000 ms.
                    private void startTimeoutWatch() {
                        timeoutCountdown = 5000L;
                        if (watchdogExecutor == null) {
                            watchdogExecutor = ExecutorUtils.createExecutor("TimeoutSyncFileStop");
                            watchdogExecutor.execute(watchRunnable);
                        }
                    }

                    private void stopTimeoutWatch() {
                        if (watchdogExecutor != null) {
                            watchdogExecutor.shutdown();
                            watchdogExecutor = null;
                        }
                    }

                    @Override
                    public void onPacket(byte[] data) {
                        boolean failed;
                        SyncFileHeadRsp headRsp;
                        Runnable runnable;
                        String name;
                        Runnable startRunnable;

                        // A byte 0 of 2 marks a data packet: a 32-bit offset at byte 1, a length
                        // at byte 5 and the payload from byte 6. A byte 0 of 1 carries the head or
                        // tail reply; any other value is ignored.
                        switch (TntBleCommUtils.getInstance().readInt8(data, 0)) {
                            case 2:
                                long fileOffset = TntBleCommUtils.getInstance().readInt32(data, 1);
                                // 偏移为 0xFFFFFFFF 表示空包
                                if (fileOffset != 4294967295L) {
                                    long lossPacketSize = fileOffset - this.lastPosition;
                                    // In-order packet. Example: lastPosition 1000 and a packet at
                                    // offset 1000 with length 120 moves lastPosition to 1120 and
                                    // hands the 120 bytes to dataSink with offset 1000.
                                    if (lossPacketSize == 0L) {
                                        this.resendPending = false;
                                        int contentLength = TntBleCommUtils.getInstance().readInt8(data, 5);
                                        // The length byte is clamped to what the packet holds. A
                                        // 100-byte packet claiming 120 yields 94 bytes.
                                        if (contentLength + 6 > data.length) {
                                            contentLength = data.length - 6;
                                        }

                                        byte[] content = new byte[contentLength];
                                        System.arraycopy(data, 6, content, 0, content.length);
                                        this.lastPosition += content.length;
                                        dataSink.onData(content, fileOffset);
                                    } else {
                                        logError("lastPosition:" + this.lastPosition + " fileOffset:" + fileOffset + " lossPacketSize:" + lossPacketSize + " isPacketLossStopSync:" + BleAgentImpl.this.packetLossStopSync);
                                        // A stop is already outstanding, so further packets only
                                        // extend the watchdog deadline.
                                        if (BleAgentImpl.this.packetLossStopSync) {
                                            this.startTimeoutWatch();
                                            return;
                                        }

                                        // A negative loss means an offset already received, and
                                        // resendPending means a restart is still settling; both
                                        // are dropped. Example: lastPosition 1120 and offset 1360
                                        // give a 240-byte gap, which continues to a stop and a
                                        // restart at 1120.
                                        if (lossPacketSize < 0L || this.resendPending) {
                                            return;
                                        }

                                        // From here on, further gaps are ignored until a packet
                                        // matches lastPosition or the restart happens.
                                        this.resendPending = true;
                                        logError("start resend syncFileStart(sessionId:" + sessionId + ",lastPosition:" + this.lastPosition + ")");
                                        ExecutorUtils.executeOnce(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the stop reply is handled. If the reply never
                                                // comes, the watchdog performs the restart after 5
                                                // s.
                                                stopFileSync(null, new ResultCallback<SyncRecFileStopRsp>() {
                                                    @Override
                                                    public void onData(SyncRecFileStopRsp syncRecFileStopRsp) {
                                                        if (!finished) {
                                                            stopTimeoutWatch();
                                                            finished = true;
                                                            ExecutorUtils.executeOnce(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    BleAgentImpl.this.syncFile(sessionId, lastPosition, endOffset, true, callback, headCallback, tailCallback, dataSink);
                                                                }
                                                            }, "syncFileStart");
                                                        }
                                                    }
                                                });
                                                // This must come after stopFileSync, which
                                                // clears packetLossStopSync before sending. Set any
                                                // earlier, the flag would be wiped at once.
                                                packetLossStopSync = true;
                                                startTimeoutWatch();
                                            }
                                        }, "fileSyncLossPkgStop");
                                    }
                                } else {
                                    int state = TntBleCommUtils.getInstance().readInt8(data, 6);
                                    logError("EMPTY_PACKAGE,code: " + state);
                                    // An empty packet (all-ones offset) ends the stream.
                                    // Completion is reported unless a resend is waiting, also for a
                                    // stream that is empty from its start offset.
                                    if (!BleAgentImpl.this.packetLossStopSync) {
                                        if (!this.resendPending) {
                                            dataSink.onCode(state);
                                        }
                                    } else {
                                        // With a stop pending, an empty packet whose status byte
                                        // is 1 is ignored. Any other status restarts from
                                        // lastPosition unless a restart was already made.
                                        if (this.finished || state == 1) {
                                            return;
                                        }

                                        this.finished = true;
                                        this.stopTimeoutWatch();
                                        logInfo("---isPacketLossStopSync---");
                                        ExecutorUtils.executeOnce(new Runnable() {
                                            @Override
                                            public void run() {
                                                BleAgentImpl.this.syncFile(sessionId, lastPosition, endOffset, true, callback, headCallback, tailCallback, dataSink);
                                            }
                                        }, "syncFileStart");
                                    }
                                }
                                break;
                            case 1:
                                // Reply 28 is the head and 29 the tail of the transfer; other
                                // reply types are ignored.
                                switch (TntBleCommUtils.getInstance().readInt16(data, 1)) {
                                    case 28:
                                        failed = false;

                                        try {
                                            headRsp = new SyncFileHeadRsp(data);
                                        } catch (Exception e) {
                                            SdkLogger.error("BleAgentImpl", e, "---SyncFileHeadRsp---(%s)", e.getLocalizedMessage());
                                            headRsp = null;
                                        }

                                        // A head that fails to parse or has a positive status
                                        // stops listening for the tail. headCallback then receives
                                        // the failed reply, which may be null, even on a resumed
                                        // transfer.
                                        if (headRsp == null || headRsp.getStatus() > 0) {
                                            BleAgentImpl.this.bleManager.removeResponse(29);
                                            failed = true;
                                        }

                                        // A good head on a resumed transfer is hidden, so
                                        // headCallback sees one successful head per fetch.
                                        if (this.resendPending && !failed) {
                                            return;
                                        }

                                        if (headCallback != null) {
                                            headCallback.onData(headRsp);
                                        }
                                        break;
                                    case 29:
                                        // The tail counts as the end only when no stop is pending
                                        // and no resend is waiting. Otherwise the transfer is
                                        // restarted from lastPosition, at most once per callback
                                        // instance.
                                        if (!BleAgentImpl.this.packetLossStopSync && !this.resendPending) {
                                            // Listening for the tail stops once the end is
                                            // accepted.
                                            BleAgentImpl.this.bleManager.removeResponse(29);

                                            // With the tail listener already removed, a missing
                                            // tailCallback simply ends the transfer.
                                            if (tailCallback == null) {
                                                return;
                                            }
                                            SyncFileTailRsp rsp;
                                            try {
                                                rsp = new SyncFileTailRsp(data);
                                            } catch (Exception e) {
                                                SdkLogger.error("BleAgentImpl", e, "---SyncFileTailRsp---(%s)", e.getLocalizedMessage());
                                                rsp = null;
                                            }

                                            // tailCallback can receive null when the tail fails to
                                            // parse.
                                            final SyncFileTailRsp finalSyncFileTailRsp = rsp;
                                            runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    tailCallback.onData(finalSyncFileTailRsp);
                                                }
                                            };
                                            name = "syncFileTailRsp";
                                            ExecutorUtils.executeOnce(runnable, name);
                                        } else {
                                            if (this.finished) {
                                                return;
                                            }

                                            this.finished = true;
                                            this.stopTimeoutWatch();
                                            startRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    BleAgentImpl.this.syncFile(sessionId, lastPosition, endOffset, true, callback, headCallback, tailCallback, dataSink);
                                                }
                                            };
                                            ExecutorUtils.executeOnce(startRunnable, "syncFileStart");
                                        }
                                        break;
                                    default:
                                        return;
                                }
                                break;
                            default:
                                return;
                        }
                    }
                })) {
            // A resumed transfer whose send could not be issued ends without calling callback. A
            // fresh transfer reports false.
            if (resume) {
                return;
            }

            if (callback != null) {
                callback.onSuccess(false);
            }
        }

    }

    /**
     * Sends SetSwitchCmd with the flag and no PacketCallback, so only the write result reaches
     * callback. connect() and onConnectFailed use it with false.
     */
    public void setBatteryLevelNotify(boolean statistics, final BoolCallback callback) {
        if (!this.bleManager.sendData(new int[]{-1}, (new SetSwitchCmd(statistics)).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                }, null)) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }

    }

    private void logInfo(String msg) {
        SdkLogger.info("BleAgentImpl", msg);
    }

    final void logError(String msg) {
        SdkLogger.warn("BleAgentImpl", msg);
    }

    /**
     * Clears the per-connection state and releases bleManager. The handshake-derived fields,
     * supportWifi, the retry counters and the TntAgent statics keep their values until the next
     * handshake overwrites them.
     */
    private void resetConnection() {
        this.batteryLevel = -1;
        this.charging = false;
        this.handshakeDone = false;
        this.gattReady = false;
        this.handshakeUuid = null;
        this.connectedDevice = null;
        this.statisticsPending = false;
        this.bleManager.release();
    }

    /**
     * Single exit for every connect failure; it always cancels the timeout first. On a live link
     * that finished the handshake with an authorized SN, it returns without disconnecting or
     * notifying. Other live links get manualDisconnect set, then connect(null) if the first reply
     * arrived but the SN is not authorized, or a disconnect otherwise. A dead link is reset at
     * once. The listener's onConnectFailed follows in every case but the first.
     */
    private void onConnectFailed(final ConnectBleError error) {
        this.timeoutHandler.removeMessages(1);
        this.logError("bleConnectFail-" + error);
        if (this.bleManager.isConnected()) {
            if (this.handshakeDone && RecordAuthManager.getInstance().isSnAuthorized()) {
                return;
            }

            this.bleManager.manualDisconnect = true;
            if (this.gattReady && !RecordAuthManager.getInstance().isSnAuthorized()) {
                this.connect(null);
            } else {
                this.bleManager.disconnect();
            }
        } else {
            this.resetConnection();
        }

        if (this.agentListener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    try {
                        agentListener.onConnectFailed(error);
                    } catch (Exception e) {
                        SdkLogger.warn("BleAgentImpl", "bleConnectFail-" + error, e);
                    }

                }
            }, "bleConnectFail");
        }
    }

    /**
     * Compares the SN known from the scan with the one the device reports, using
     * RecordAuthManager.checkSn. A missing connectedDevice or a mismatch fails with SN_NOT_MATCH.
     * Callers consult isSnAuthorized afterwards rather than a return value.
     */
    private void checkSn(String deviceSn) {
        SdkLogger.info("BleAgentImpl", "start checkSn");
        if (this.connectedDevice != null && RecordAuthManager.getInstance().checkSn(this.context, this.connectedDevice.getSn(), deviceSn, this.connectedDevice.getModel())) {
            SdkLogger.info("BleAgentImpl", "checkSn result: Pass");
        } else {
            SdkLogger.warn("BleAgentImpl", "checkSn result: Fail");
            this.onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_SN_NOT_MATCH);
        }
    }

    /**
     * Sends SyncTimeCmd and waits on reply 4; callback gets the write result, and resultCallback
     * the parsed reply or null.
     */
    public void sendTimeSync(final BoolCallback callback, final ResultCallback<TimeSyncRsp> resultCallback) {
        if (!this.bleManager.sendData(new int[]{4}, (new SyncTimeCmd()).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        TimeSyncRsp rsp;
                        try {
                            rsp = new TimeSyncRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }

                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }

                        // After the reply goes to resultCallback, a reply flagged with statistics
                        // starts syncStatistics from 0. syncTime's success can therefore also
                        // start the statistics pull.
                        if (rsp != null) {
                            if (rsp.isHasStatistics()) {
                                SdkLogger.info("BleAgentImpl", "start sync Statistics data");
                                syncStatistics(0);
                            } else {
                                SdkLogger.info("BleAgentImpl", "not Statistics data");
                            }
                        }

                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Packs a ResetCmd and waits on reply 2. The parsed GetSsnRsp, or null on a parse failure,
     * goes to resultCallback.
     */
    public void getSsn(final BoolCallback callback, final ResultCallback<GetSsnRsp> resultCallback) {
        if (!this.bleManager.sendData(new int[]{2}, (new ResetCmd()).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        GetSsnRsp rsp;
                        try {
                            rsp = new GetSsnRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }
                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }
                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Uses the protocol version of the BleDevice passed to connectDevice, not the one from the
     * handshake. Returns false when no device is set.
     */
    public boolean isNewBatteryService() {
        return this.connectedDevice != null && this.connectedDevice.getProtocolVersion() >= 5;
    }

    /**
     * Sends RebootCmd and waits on reply 30. Clearing packetLossStopSync first means a running
     * syncFile handles its next empty packet or tail as it would with no stop pending.
     */
    public void stopFileSync(final BoolCallback callback, final ResultCallback<SyncRecFileStopRsp> resultCallback) {
        this.packetLossStopSync = false;
        if (!this.bleManager.sendData(new int[]{30}, (new RebootCmd()).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        SyncRecFileStopRsp rsp;
                        try {
                            rsp = new SyncRecFileStopRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }
                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }
                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Starts a connect. A call made while the previous connect task is still running is ignored.
     * Example: passing 0 and 0 for a product-702 device gives a 10000 ms connect timeout and a
     * 30000 ms handshake timeout. For any other product the handshake timeout is -1, whatever is
     * passed.
     */
    public void connectDevice(BleDevice device, String uuid, long connectionTimeout, long handshakeTimeout) {
        if (this.connecting) {
            SdkLogger.warn("BleAgentImpl", "frequently connectionBLE ignore!!!");
        } else {
            this.connecting = true;
            this.stopRequested = false;
            this.handshakeUuid = uuid;
            this.connectedDevice = device;
            this.timeoutHandler.removeMessages(1);
            if (connectionTimeout <= 0L) {
                connectionTimeout = 10000L;
            }

            this.handshakeTimeout = -1L;
            // Only product id 702 keeps a handshake timeout.
            if (device.getProductId() == 702L) {
                if (handshakeTimeout <= 0L) {
                    handshakeTimeout = 30000L;
                }

                this.handshakeTimeout = handshakeTimeout;
            }

            ThreadFactory namedThreadFactory = (new ThreadFactoryBuilder()).setNameFormat("tnt-connectionBLE-pool-%d").build();
            // A one-thread pool with a one-slot queue, shut down right after the submit, so its
            // thread ends once the single task finishes.
            ThreadPoolExecutor singleThreadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(1), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
            final long finalConnectionTimeout = connectionTimeout;
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    SdkLogger.info("BleAgentImpl", "start validCustomer");
                    // A failed appKey check reports APP_KEY_NOT_MATCH. The link itself starts only
                    // if RecordAuthManager then reports the customer as authorized.
                    if (RecordAuthManager.getInstance().checkCustomer(context, appKey)) {
                        SdkLogger.info("BleAgentImpl", "validCustomer result: Pass");
                    } else {
                        SdkLogger.warn("BleAgentImpl", "validCustomer result: Fail");
                        onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH);
                    }

                    if (RecordAuthManager.getInstance().isCustomerAuthorized()) {
                        // The timeout is armed before connect is called. An exception from connect
                        // is only logged here and later surfaces as TIMEOUT.
                        timeoutHandler.sendEmptyMessageDelayed(1, finalConnectionTimeout);

                        try {
                            bleManager.connect(connectedDevice.getMac());
                        } catch (Exception e) {
                            SdkLogger.error("BleAgentImpl", e);
                        }
                    }

                    // Cleared at the end of the task, which lets the next connectDevice call
                    // through.
                    connecting = false;
                }
            });
            singleThreadPool.shutdown();
        }
    }

    /**
     * Also called from onStateChanged whenever the link goes down during a push.
     */
    public void cancelOtaPush() {
        OtaPushHelper.getInstance().cancel();
    }

    public boolean isOtaPushRunning() {
        return OtaPushHelper.getInstance().isRunning();
    }

    @Override
    public ConnectState getState() {
        ConnectState state = this.bleManager.getState();
        // A link that is up but has not finished the handshake is reported as CONNECTING.
        if (state == ConnectState.CONNECTED && !this.handshakeDone) {
            return ConnectState.CONNECTING;
        }

        return state;
    }

    @Override
    public void connectDevice(BleDevice device, String handshakePassword) {
        // The 30000 ms handshake timeout applies only to product 702; other devices ignore it.
        this.connectDevice(device, handshakePassword, 10000L, 30000L);
    }

    @Override
    public BleDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    @Override
    public boolean setScanning(boolean open) {
        if (open) {
            // Results arrive through onScanResult, and failures through onScanFailed.
            return this.bleManager.startScan();
        } else {
            return this.bleManager.stopScan();
        }
    }

    @Override
    public boolean setAdapterEnabled(boolean enable) {
        if (enable) {
            return this.bleManager.enableAdapter();
        } else {
            return this.bleManager.disableAdapter();
        }
    }

    @Override
    public boolean isScanning() {
        return this.bleManager.isScanning();
    }

    @Override
    public boolean isConnected() {
        // Requires both the link and a finished handshake.
        return this.bleManager.isConnected() && this.handshakeDone;
    }

    @Override
    public boolean isAdapterEnabled() {
        return this.bleManager.isAdapterEnabled();
    }

    @Override
    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    /**
     * Message 1 is the shared connect and handshake timeout. When it fires it becomes a TIMEOUT
     * failure through onConnectFailed.
     */
    @SuppressLint({"HandlerLeak"})
    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Other message codes are passed to the superclass only.
            if (msg.what == 1) {
                this.removeMessages(1);
                onConnectFailed(ConnectBleError.CONNECT_BLE_FAILED_TIMEOUT);
            }

        }
    }

    @Override
    public void close() {
        // Set before the disconnect so the resulting state change reaches the listener as a state
        // change rather than a connect failure.
        stopRequested = true;
        bleManager.disconnect();
    }

    @Override
    public void startOtaPush(String filePath, String currentVersion, String newVersion, FileCallback callback) {
        OtaPushHelper.getInstance().startPush(filePath, currentVersion, newVersion, callback);
    }

    @Override
    public void setListener(DeviceCallback listener) {
        // Read at each event. Replacing it takes effect for the next event, and null silences
        // events.
        this.agentListener = listener;
    }

    @Override
    public DeviceCallback getListener() {
        return agentListener;
    }

    @Override
    public void connect(BoolCallback callback) {
        // Sends setBatteryLevelNotify(false), the same request onConnectFailed issues for a link
        // whose SN is not authorized.
        this.setBatteryLevelNotify(false, callback);
    }

    @Override
    public void queryRecords(long startSec, boolean isDownloading, BoolCallback callback, ResultCallback<GetRecSessionsRsp> resultCallback) {
        // The shared PacketSession singleton is reset with the start time and the handshake
        // protocol version. A second query started before the first completes resets the same
        // session.
        final PacketSession packetSession = PacketSession.getInstance();
        packetSession.reset(startSec, this.protocolVersion);
        if (!this.bleManager.sendData(
                new int[]{26},
                (new SetAlarmCmd(packetSession.getTimestamp(), startSec, isDownloading)).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        try {
                            packetSession.appendPacket(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            bleManager.removeResponse(26);
                            if (resultCallback != null) {
                                resultCallback.onData(null);
                            }
                            return;
                        }

                        // Each reply 26 packet is appended. Once the session reports complete, the
                        // listener on 26 is removed and resultCallback receives the assembled
                        // result. If appending throws, it receives null instead.
                        if (resultCallback != null && packetSession.isComplete()) {
                            bleManager.removeResponse(26);
                            resultCallback.onData(packetSession.getAssembler());
                        }
                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    @Override
    public void fetchFile(long sessionId, long startOffset, long endOffset, BoolCallback callback, ResultCallback<SyncFileHeadRsp> headCallback, ResultCallback<SyncFileTailRsp> tailCallback, OpusDecoder dataSink) {
        // The public entry is never a resume, so write failures are not retried and a failed send
        // reports false.
        this.syncFile(sessionId, startOffset, endOffset, false, callback, headCallback, tailCallback, dataSink);
    }

    @Override
    public void startRecord(BoolCallback callback, ResultCallback<RecordStartRsp> resultCallback, OpusDecoder dataSink) {
        // Passes the fixed value 1 to the SetModeCmd-based startRecord.
        this.startRecord(1, callback, resultCallback, dataSink);
    }

    @Override
    public void pauseRecord(final BoolCallback callback, final ResultCallback<RecordPauseRsp> resultCallback) {
        // Sends GetStatusCmd and waits on reply 21; callback gets the write result, and
        // resultCallback the parsed RecordPauseRsp or null.
        if (!this.bleManager.sendData(new int[]{21}, (new GetStatusCmd()).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        RecordPauseRsp rsp;
                        try {
                            rsp = new RecordPauseRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }

                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }

                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    @Override
    public void stopRecord(BoolCallback callback, ResultCallback<RecordStopRsp> resultCallback) {
        this.stopRecord(1, callback, resultCallback);
    }

    @Override
    public void queryStorage(final BoolCallback callback, final ResultCallback<StorageRsp> resultCallback) {
        // Sends StartCmd and waits on reply 6, the same type onNotify parses as StorageRsp.
        if (!this.bleManager.sendData(new int[]{6}, (new StartCmd()).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        StorageRsp rsp;
                        try {
                            rsp = new StorageRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = null;
                        }

                        if (resultCallback != null) {
                            resultCallback.onData(rsp);
                        }

                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Sends QueryInfoCmd and waits on reply 9, the type onNotify also parses as BattStatusRsp.
     * This method does not update batteryLevel itself; syncBatteryLevel does that from the
     * delivered reply.
     */
    public void getBatteryLevel(final BoolCallback callback, final ResultCallback<BattStatusRsp> resultCallback) {
        if (!this.bleManager.sendData(new int[]{9}, (new QueryInfoCmd()).pack(),
                new ByteCallback() {
                    @Override
                    public void onResult(byte[] data, int errorCode) {
                        if (callback != null) {
                            callback.onSuccess(errorCode == 0);
                        }
                    }
                },
                new PacketCallback() {
                    @Override
                    public void onPacket(byte[] data) {
                        BattStatusRsp battStatusRsp;

                        try {
                            battStatusRsp = new BattStatusRsp(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            battStatusRsp = null;
                        }

                        if (resultCallback != null) {
                            resultCallback.onData(battStatusRsp);
                        }

                    }
                })) {
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }
}
