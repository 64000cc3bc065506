/*
 * Joins the pen's Wi-Fi through WifiOperation after a licence check on a worker thread, then acts
 * as the WebSocketOperation callback: it answers heartbeats, runs the hello and handshake
 * exchange, and forwards Wi-Fi and server events to the listener. One TimeoutHandler message (what
 * 1) bounds the whole attempt, from a passed licence check until a handshake reply, a server error
 * or any notifyConnectFail removes it. customerKey and sessionToken are stored by the validate
 * task and read later by onSayHello. handshakeDone decides whether a server close is reported, and
 * the battery fields cache the last ping so only changes are forwarded. Events that arrive while
 * no listener is set are dropped.
 */
package com.torsatec.penblesdk.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;

import com.torsatec.penblesdk.BleErrorCodes.WifiConnectError;
import com.torsatec.penblesdk.api.DeviceListener;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.WifiState;
import com.torsatec.penblesdk.core.model.Packet;
import com.torsatec.penblesdk.protocol.request.json.packet.HandshakeReq;
import com.torsatec.penblesdk.protocol.request.json.packet.HeartbeatReq;
import com.torsatec.penblesdk.protocol.response.HandshakeRsp;
import com.torsatec.penblesdk.protocol.response.HeartbeatPingRsp;
import com.torsatec.penblesdk.protocol.response.SayHelloRsp;
import com.torsatec.penblesdk.protocol.response.TipsRsp;
import com.torsatec.penblesdk.protocol.response.UniversalErrRsp;
import com.torsatec.penblesdk.protocol.response.WifiCloseRsp;
import com.torsatec.penblesdk.utils.ExecutorUtils;
import com.torsatec.penblesdk.utils.HexMd5Utils;
import com.torsatec.penblesdk.utils.RecordAuthManager;
import com.torsatec.penblesdk.utils.SdkLogger;

/**
 * Bridges WifiOperation (joining the Wi-Fi) and WebSocketOperation (the server) to the
 * WebSocketListener set in setWifiListener. Every listener call is posted through
 * ExecutorUtils.executeOnce, so it never runs on the caller's thread.
 */
public class WifiAgentImpl implements DeviceListener, WebSocketOperation.ServerCallback, WifiOperation.Listener {
    /**
     * Static, so it is shared by every instance; each SayHello overwrites it with the pen's PDU
     * version.
     */
    public static int protocolVersion = 1;
    /**
     * True from connectWifi until the validate task finishes, whether that task passes or fails.
     */
    boolean connecting = false;
    /**
     * Cleared with the other per-connection state in onWifiDisconnected.
     */
    private BleDevice pendingRequest = null;
    /**
     * Its upper-case hex MD5 is compared with the pen's hello token; it is reset on disconnect.
     */
    String customerKey = "";
    /**
     * Sent to the pen inside the HandshakeReq once the hello token matches.
     */
    String sessionToken = "";
    /**
     * Non-null only after a join produced connection info; onWifiDisconnected uses it to report a
     * loss once.
     */
    private WifiInfo connectedWifiInfo;
    /**
     * True only after a handshake reply with status 0; it gates the onClientDisconnect report.
     */
    private boolean handshakeDone = false;
    Context context;
    String deviceName;
    TimeoutHandler timeoutHandler;
    WifiOperation wifiOperation;
    private WebSocketOperation client;
    private WebSocketListener listener;
    // 充电中
    private boolean charging = false;
    // 当前电池电量
    private int batteryLevel = -1;
    /**
     * Level and voltage start at -1, meaning no reading yet, so the first ping that reports a real
     * reading always differs and notifies the listener.
     */
    private int batteryVoltage = -1;
    private boolean pendingConnect = false;

    /**
     * Handler() binds to the calling thread's Looper, so the agent must be built on a Looper
     * thread. WifiOperation registers its network request and receiver while it is being built,
     * and both it and the server report back to this object.
     */
    public WifiAgentImpl(Context context, String deviceName) {
        logInfo("--- create ---");
        this.context = context;
        this.deviceName = deviceName;
        this.timeoutHandler = new TimeoutHandler();
        this.wifiOperation = new WifiOperation(context);
        wifiOperation.setListener(this);
        client = new WebSocketOperation();
        client.setListener(this);
    }

    /**
     * Starts Wi-Fi mode: joins the pen's access point behind the licence check, then serves the pen.
     */
    public void connectWifi(String ssid, String password, String customerKey, String sessionToken, int timeoutMs) {
        // Returns at once; the licence check and the join run on a worker named validCustomer.
        CustomerValidateTask task = new CustomerValidateTask();
        task.agent = this;
        task.ssid = ssid;
        task.password = password;
        task.customerKey = customerKey;
        task.sessionToken = sessionToken;
        task.timeoutMs = timeoutMs;
        // Set before the task is queued, so a caller sees true until the task ends.
        connecting = true;
        ExecutorUtils.executeOnce(task, "validCustomer");
    }

    class CustomerValidateTask implements Runnable {
        WifiAgentImpl agent;

        int timeoutMs;

        String ssid;
        String password;
        String customerKey;
        String sessionToken;

        @Override
        public void run() {
            SdkLogger.info("WifiAgentImpl", "start validCustomer");
            // A failed check reports APP_KEY_NOT_MATCH but does not return; whether a join follows
            // depends only on isCustomerAuthorized below.
            if (RecordAuthManager.getInstance().checkCustomer(agent.context, agent.deviceName)) {
                agent.logInfo("validCustomer result: Pass");
            } else {
                agent.logDebug("validCustomer result: Fail");
                agent.notifyConnectFail(WifiConnectError.CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH);
            }

            // Without authorisation nothing more happens and no timer is armed.
            if (RecordAuthManager.getInstance().isCustomerAuthorized()) {
                // Example: timeoutMs 0 gives 70000 ms, and 15000 stays 15000. The same value
                // bounds both this agent's timer and WifiOperation's own timeout.
                int timerOutMs = this.timeoutMs > 0 ? this.timeoutMs : 70 * 1000;
                agent.timeoutHandler.sendEmptyMessageDelayed(1, timerOutMs);
                agent.customerKey = customerKey;
                agent.sessionToken = sessionToken;
                try {
                    // Type 1 is a WPA2 passphrase on Android Q and later, and a WPA-PSK
                    // configuration before that.
                    boolean isConnectSuc = agent.wifiOperation.connectWifi(ssid, password, 1, timerOutMs);
                    // On Q and later connectWifi returns true, so a failure there arrives later
                    // through onConnectTimeout.
                    if (!isConnectSuc) {
                        agent.logDebug("Wifi Connect Fail");
                        agent.notifyConnectFail(WifiConnectError.CONNECT_BLE_FAILED_BLE_CONNECT_FAIL);
                    }
                } catch (Exception e) {
                    SdkLogger.error("WifiAgentImpl", e);
                }

            }
            // Reset on every path, including a failed check or a failed join.
            agent.connecting = false;
        }
    }

    /**
     * Handles only message 1, the overall attempt timeout armed by the validate task.
     */
    @SuppressLint("HandlerLeak")
    class TimeoutHandler extends Handler {
        private TimeoutHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                removeMessages(1);
                notifyConnectFail(WifiConnectError.CONNECT_BLE_FAILED_TIMEOUT);
            }
        }
    }

    /**
     * Cancels the attempt timer first, so a later expiry cannot report a second failure. Unlike
     * the other forwards, it catches and logs any exception thrown by the listener.
     */
    private void notifyConnectFail(final WifiConnectError error) {
        timeoutHandler.removeMessages(1);
        logDebug("wifiConnectFail-" + error);
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onWifiConnectFail(error);
                    } catch (Exception e) {
                        SdkLogger.warn("WifiAgentImpl", "wifiConnectFail-" + error, e);
                    }
                }
            }, "wifiConnectFail");
        }
    }

    private void logInfo(String msg) {
        SdkLogger.info("WifiAgentImpl", msg);
    }

    final void logDebug(String msg) {
        // Despite the name, it logs at warn level.
        SdkLogger.warn("WifiAgentImpl", msg);
    }

    @Override
    public void onConnected() {
        logInfo("clientConnected");
    }

    @Override
    public void onHeartbeatPing(HeartbeatPingRsp rsp) {
        logInfo("clientPing:" + rsp);
        boolean isCharging = rsp.isCharging();
        int level = rsp.getBatteryLevel();
        int voltage = rsp.getBatteryVoltage();
        if (charging != isCharging
                || batteryLevel != level
                || batteryVoltage != voltage) {
            charging = isCharging;
            batteryLevel = level;
            batteryVoltage = voltage;
            if (listener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the fields when it runs, so a later ping can change them before
                        // this posted call executes.
                        listener.onBatteryInfoUpdate(charging, batteryLevel, batteryVoltage);
                    }
                }, "batteryInfoUpdate");
            }
        }

        logInfo("send HeartbeatPong");
        client.enqueue(new Packet(new HeartbeatReq().toBytes()));
    }

    @Override
    public void onSayHello(SayHelloRsp rsp) {
        logInfo("clientSayHello:" + rsp);
        // Set before the token check, so even a hello that does not match changes the shared
        // version.
        protocolVersion = rsp.getPduVersion();
        String token = HexMd5Utils.md5HexOfString(customerKey).toUpperCase();
        if (token.equals(rsp.getToken().toUpperCase())) {
            Packet pkt = new Packet(new int[] { 1 }, new HandshakeReq(sessionToken).toBytes(), true, new ByteArrayListener() {
                @Override
                public void onMessage(byte[] data) {
                    // Any reply, even one that cannot be decoded, stops the attempt timer, so the
                    // result is reported here and not as a timeout.
                    timeoutHandler.removeMessages(1);
                    HandshakeRsp rsp = null;
                    try {
                        rsp = new HandshakeRsp(data);
                    } catch (Exception e) {
                        SdkLogger.error("WifiAgentImpl", e, "HandshakeReq");
                    }
                    // A reply that cannot be decoded is treated the same as a non-zero status.
                    if (rsp == null || rsp.getStatus() != 0) {
                        handshakeDone = false;
                        if (listener == null) {
                            return;
                        }

                        // Posts the failure directly instead of going through notifyConnectFail;
                        // the timer was already removed above.
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onWifiConnectFail(WifiConnectError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                            }
                        }, "handshake_fail");
                    } else {
                        handshakeDone = true;
                        if (listener == null) {
                            return;
                        }
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onHandshakeSuccess();
                            }
                        }, "handshake_success");
                    }
                }
            });
            client.enqueue(pkt);
        } else {
            // Nothing is sent; the failed handshake is reported at once.
            logInfo("---connect WiFi Miss Match---");
            notifyConnectFail(WifiConnectError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
        }
    }

    @Override
    public void onTips(final TipsRsp tips) {
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    listener.onTips(tips);
                }
            }, "clientTips");
        }
    }

    @Override
    public void onUniversalErr(UniversalErrRsp universalErr) {
        // Only logged; the listener is not told.
        logDebug("clientUniversalErr:" + universalErr);
    }

    @Override
    public void onWifiClose(final WifiCloseRsp rsp) {
        client.destroy();
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiClose(rsp);
                }
            }, "deviceSwitchBtMode");
        }

    }

    @Override
    public void onWifiStatusChange(final WifiState status, final WifiState statePre) {
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiStatusChange(statePre, status);
                }
            }, "wifiStatusChange");
        }

    }

    @Override
    public void setWifiListener(WebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOtherMessage(byte[] data) {
        // Only the length is logged, so data must not be null.
        logInfo("Other clientReceived dataLength:" + data.length);
    }

    @Override
    public void onServerError() {
        timeoutHandler.removeMessages(1);
        handshakeDone = false;
        if (listener == null) {
            return;
        }
        ExecutorUtils.executeOnce(new Runnable() {
            @Override
            public void run() {
                listener.onWifiConnectFail(WifiConnectError.CONNECT_BLE_FAILED_SERVER_PORT_USED);
            }
        }, "handshake_fail");
    }

    @Override
    public void onServerClosed() {
        logInfo("clientDisconnect");
        if (handshakeDone) {
            if (listener != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClientDisconnect();
                    }
                }, "clientDisconnect");
            }
        }
        handshakeDone = false;
    }

    @Override
    public void onWifiScanFinish() {
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiScanFinish();
                }
            }, "wifiScanFinish");
        }
    }

    @Override
    public void onWifiConnected() {
        // With no connection info it returns without starting the server or notifying anyone.
        WifiInfo wifiInfo = wifiOperation.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        // The server starts before the listener is told, so the pen can reach it as soon as the
        // Wi-Fi is up.
        client.start();
        connectedWifiInfo = wifiInfo;
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiConnected();
                }
            }, "wifiConnected");
        }
    }

    @Override
    public void onWifiDisconnected() {
        // The server is destroyed on every call, but state is reset and the listener told only
        // once per recorded join. WifiOperation can report a loss both from onLost and from the
        // state broadcast.
        client.destroy();
        if (connectedWifiInfo == null) {
            return;
        }
        connectedWifiInfo = null;
        handshakeDone = false;
        // 清除电池信息缓存
        charging = false;
        batteryLevel = -1;
        batteryVoltage = -1;
        pendingRequest = null;
        customerKey = "";
        sessionToken = "";
        if (listener != null) {
            ExecutorUtils.executeOnce(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiDisconnected();
                }
            }, "wifiDisconnected");
        }
    }

    @Override
    public void onConnectTimeout() {
        // Raised by WifiOperation's own timer or by onUnavailable; notifyConnectFail also cancels
        // this agent's timer.
        notifyConnectFail(WifiConnectError.CONNECT_BLE_FAILED_TIMEOUT);
    }
}
