/*
 * Builds one process-wide SDK entry point that owns a Bluetooth LE agent and a Wi-Fi agent, and
 * passes each of their callbacks on to any number of app listeners. The first getInstance call
 * runs the constructor, which builds both agents, registers the two private relay objects with
 * them and starts a customer-key check whose failure is only logged. Each relay method takes one
 * event and wraps it in a Runnable handed to ExecutorUtils.executeOnce under a task name; the
 * Runnable copies the matching listener list and calls the same method on each listener in list
 * order. The two listener lists are the state shared between the add methods and the relays.
 * getInstance must be called first, or getBleAgent returns null and there is no object to add
 * listeners to.
 */
package com.torsatec.penblesdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.api.DeviceListener;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.core.WifiState;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.GetStateRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.StatusRsp;
import com.torsatec.penblesdk.reply.StorageRsp;
import com.torsatec.penblesdk.protocol.response.TipsRsp;
import com.torsatec.penblesdk.protocol.response.WifiCloseRsp;
import com.torsatec.penblesdk.ble.agent.BleAgentImpl;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.wifi.WebSocketListener;
import com.torsatec.penblesdk.wifi.WifiAgentImpl;
import com.torsatec.penblesdk.utils.ExecutorUtils;
import com.torsatec.penblesdk.utils.RecordAuthManager;
import com.torsatec.penblesdk.utils.SdkLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TntAgent {
    /**
     * Android lint warns when a static field holds an object that keeps a Context alive, and this
     * annotation silences that warning; the context field below stays referenced as long as the
     * instance does. volatile makes the fully built object visible to other threads in the
     * double-checked getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile TntAgent instance;
    /**
     * Static, though set from the constructor: it stays null until the first getInstance call and
     * is then shared by every caller of getBleAgent.
     */
    private static BleAgent bleAgent;
    /**
     * Declared as DeviceListener but holds the WifiAgentImpl; in this class only setWifiListener
     * is called on it.
     */
    private static DeviceListener wifiAgent;
    /**
     * Public, static and non-final, so any code in the process can read or overwrite these
     * defaults for every user of the SDK at once.
     */
    public static int defaultPayloadSize = 80;
    public static int defaultChannelCount = 1;

    /**
     * Filled through addBleListener / addWifiListener; the relays below deliver every event to
     * each listener in them.
     */
    private List<DeviceCallback> bleListeners = new CopyOnWriteArrayList<>();
    private List<WebSocketListener> wifiListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept so the Runnable built in checkCustomer can read context and customerKey whenever it
     * runs.
     */
    private Context context;
    private String customerKey;

    /**
     * Private, so getInstance is the only way to build the object. Java runs field initializers,
     * including bleListener and wifiListener, before this body, so both relays already exist when
     * they are handed to the agents below.
     */
    private TntAgent(Context context, String customerKey) {
        this.context = context;
        this.customerKey = customerKey;
        bleAgent = new BleAgentImpl(context, customerKey);
        // Registering the relays here is what routes the agents' events into the fan-out methods
        // below; listeners added later are reached through the lists, not by re-registering.
        bleAgent.setListener(bleListener);
        wifiAgent = new WifiAgentImpl(context, customerKey);
        wifiAgent.setWifiListener(wifiListener);
        // Runs last, after both agents exist; its result cannot stop construction, because a
        // failed check only writes an error log.
        checkCustomer();
    }

    /**
     * Appends without a duplicate check, so a listener added twice is called twice for each event.
     * A null entry is accepted here and then throws NullPointerException in every relay loop; the
     * catch logs it and ends delivery to listeners added after it. CopyOnWriteArrayList lets this
     * run on any thread while a relay is copying the list.
     */
    public void addBleListener(DeviceCallback listener) {
        bleListeners.add(listener);
    }

    /**
     * Same rules as addBleListener, applied to the list that the Wi-Fi relay reads.
     */
    public void addWifiListener(WebSocketListener listener) {
        wifiListeners.add(listener);
    }

    /**
     * Returns null until getInstance has built the agent; after that, every call returns the same
     * BleAgentImpl.
     */
    public static BleAgent getBleAgent() {
        return bleAgent;
    }

    /**
     * Double-checked locking: the unlocked test keeps later calls lock-free, and the second test
     * inside the lock stops two threads that both saw null from building two sets of agents. The
     * arguments matter only on the first call; later calls return the existing object even when
     * given a different context or key.
     */
    public static TntAgent getInstance(Context context, String customerKey) {
        if (instance == null) {
            synchronized (TntAgent.class) {
                if (instance == null) {
                    instance = new TntAgent(context, customerKey);
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can rerun the check; each call hands a fresh Runnable to
     * ExecutorUtils.executeOnce under the name tryCheckCustomer.
     */
    public void checkCustomer() {
        ExecutorUtils.executeOnce(new Runnable() {
            @Override
            public void run() {
                // RecordAuthManager decides the result. A false result only writes an error log;
                // no field, agent or listener in this class is changed.
                if (!RecordAuthManager.getInstance().checkCustomer(context, customerKey)) {
                    SdkLogger.error("TntAgent", "!!!checkCustomer fail");
                }
            }
        }, "tryCheckCustomer");

    }

    /**
     * Relay registered with the BLE agent. Every method follows one pattern: capture the event
     * arguments, hand a named Runnable to ExecutorUtils.executeOnce, copy bleListeners, call the
     * same method on each entry of the copy, and log any exception with the task name and the
     * argument. Because the try wraps the whole loop, an exception from one listener ends that
     * event's delivery, and listeners later in the list do not receive it.
     */
    private DeviceCallback bleListener = new DeviceCallback() {

        // Carries no data, so a failure log for this event holds only the task name.
        @Override
        public void onSendFailDisconnect() {
            if (bleListeners != null) {
                // The second argument names the task, and the same text is used as the warning
                // message if a listener throws.
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                // The copy fixes which listeners receive this event: one added
                                // while the loop is running waits for the next event.
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onSendFailDisconnect();
                                }
                                // Clearing the local copy touches only this snapshot; bleListeners
                                // keeps every registered listener.
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            // Only Exception is caught, so an Error thrown by a listener
                            // propagates out of the Runnable instead of being logged here.
                            SdkLogger.warn("TntAgent", "TntAgent-sendMoreFailDisconnect", e);
                        }
                    }
                }, "TntAgent-sendMoreFailDisconnect");
            }
        }

        // rssi is forwarded unchanged. For rssi -60, a failure log reads TntAgent-rssiChange--60,
        // where the doubled dash comes from the minus sign.
        @Override
        public void onRssiUpdated(int rssi) {
            if (bleListeners != null) {
                // Method parameters are effectively final, which lets the anonymous Runnable
                // capture them and use them whenever it runs.
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onRssiUpdated(rssi);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-rssiChange-" + rssi, e);
                        }
                    }
                }, "TntAgent-rssiChange");
            }
        }

        // Listeners receive both mtu and state, but only mtu goes into the failure log, for
        // example TntAgent-mtuChange-247.
        @Override
        public void onMtuChanged(int mtu, boolean state) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onMtuChanged(mtu, state);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-mtuChange-" + mtu, e);
                        }
                    }
                }, "TntAgent-mtuChange");
            }
        }

        // waitTime is passed through as a long without change; the task and log name call this
        // event handshakeWaitSure rather than using the method name.
        @Override
        public void onHandshakeTimeoutChanged(long waitTime) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onHandshakeTimeoutChanged(waitTime);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-handshakeWaitSure-" + waitTime, e);
                        }
                    }
                }, "TntAgent-handshakeWaitSure");
            }
        }

        // The error value is joined into the log text, so its toString decides what is written. A
        // null value is still forwarded to every listener and prints as null.
        @Override
        public void onConnectFailed(BleErrorCodes.ConnectBleError connectFail) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onConnectFailed(connectFail);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-bleConnectFail-" + connectFail, e);
                        }
                    }
                }, "TntAgent-bleConnectFail");
            }
        }

        // Listeners receive the ScanError object itself; the task and log name for this event is
        // scanFail.
        @Override
        public void onScanError(BleErrorCodes.ScanError scanError) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onScanError(scanError);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-scanFail-" + scanError, e);
                        }
                    }
                }, "TntAgent-scanFail");
            }
        }

        // The same AppFotaPushRsp reference goes to every listener in turn, so a listener that
        // changes it changes what the later listeners see.
        @Override
        public void onFotaResult(AppFotaPushRsp rsp) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onFotaResult(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceFotaResult-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceFotaResult");
            }
        }

        // The StatusRsp is shared across listeners in the same way; task and log name
        // deviceSwitchWifiMode.
        @Override
        public void onSwitchWifiMode(StatusRsp rsp) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onSwitchWifiMode(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceSwitchWifiMode-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceSwitchWifiMode");
            }
        }

        // The method is onDeviceState, but the task and log name is deviceStatusRsp, which is the
        // text to search for in warnings.
        @Override
        public void onDeviceState(GetStateRsp rsp) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onDeviceState(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceStatusRsp-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceStatusRsp");
            }
        }

        // Record start and record stop are separate tasks, and this class adds no ordering between
        // a stop and the start before it.
        @Override
        public void onRecordStarted(RecordStartRsp rsp) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onRecordStarted(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceOpRecordStart-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceOpRecordStart");
            }
        }

        // The RecordStopRsp is forwarded as received; log name deviceOpRecordStop.
        @Override
        public void onRecordStopped(RecordStopRsp rsp) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onRecordStopped(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceOpRecordStop-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceOpRecordStop");
            }
        }

        // Storage warnings use the same relay shape; the StorageRsp's toString appears in the
        // failure log.
        @Override
        public void onStorageWarning(StorageRsp rsp) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onStorageWarning(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceOpStorageRsp-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceOpStorageRsp");
            }
        }

        // Called once per scanned device, and each call builds its own Runnable, so a scan that
        // reports many devices creates as many tasks.
        @Override
        public void onDeviceScanned(BleDevice device) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onDeviceScanned(device);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-scanBaleDeviceReceiver-" + device, e);
                        }
                    }
                }, "TntAgent-scanBaleDeviceReceiver");
            }
        }

        // The ConnectState value is forwarded and logged under the name btStatusChange.
        @Override
        public void onConnectionStateChanged(ConnectState state) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onConnectionStateChanged(state);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-btStatusChange-" + state, e);
                        }
                    }
                }, "TntAgent-btStatusChange");
            }
        }

        // charging is forwarded as is; a failure log reads, for example,
        // TntAgent-chargingStatusChange-true.
        @Override
        public void onChargingChanged(boolean charging) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onChargingChanged(charging);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-chargingStatusChange-" + charging, e);
                        }
                    }
                }, "TntAgent-chargingStatusChange");
            }
        }

        // BLE battery events carry only the level. The Wi-Fi relay's onBatteryInfoUpdate uses the
        // same task name, TntAgent-batteryLevelUpdate, for its own event.
        @Override
        public void onBatteryLevel(int batteryLevel) {
            if (bleListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bleListeners != null) {
                                List<DeviceCallback> tmps = new ArrayList<>(bleListeners);
                                for (DeviceCallback listener : tmps) {
                                    listener.onBatteryLevel(batteryLevel);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-batteryLevelUpdate-" + batteryLevel, e);
                        }
                    }
                }, "TntAgent-batteryLevelUpdate");
            }
        }


    };

    /**
     * Relay registered with the Wi-Fi agent through setWifiListener. It copies wifiListeners and
     * loops over them the same way, with the same rule that one throwing listener ends delivery of
     * that event.
     */
    private WebSocketListener wifiListener = new WebSocketListener() {

        // No arguments, so the failure log ends in a bare trailing dash.
        @Override
        public void onWifiScanFinish() {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onWifiScanFinish();
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-wifiScanFinish-", e);
                        }
                    }
                }, "TntAgent-wifiScanFinish");
            }
        }

        // The WifiConnectError value is forwarded unchanged and joined into the failure log.
        @Override
        public void onWifiConnectFail(BleErrorCodes.WifiConnectError state) {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onWifiConnectFail(state);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-wifiConnectFail-" + state, e);
                        }
                    }
                }, "TntAgent-wifiConnectFail");
            }
        }

        // The same TipsRsp reference is handed to every listener; log name clientTips.
        @Override
        public void onTips(TipsRsp rsp) {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onTips(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-clientTips-" + rsp, e);
                        }
                    }
                }, "TntAgent-clientTips");
            }
        }

        // Logged and named as deviceSwitchBtMode, not wifiClose, which matters when matching
        // warnings to this method.
        @Override
        public void onWifiClose(WifiCloseRsp rsp) {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onWifiClose(rsp);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-deviceSwitchBtMode-" + rsp, e);
                        }
                    }
                }, "TntAgent-deviceSwitchBtMode");
            }
        }

        // Listeners get the old and new state in that order, but only oldS goes into the failure
        // log.
        @Override
        public void onWifiStatusChange(WifiState oldS, WifiState newS) {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onWifiStatusChange(oldS, newS);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-wifiStatusChange-" + oldS, e);
                        }
                    }
                }, "TntAgent-wifiStatusChange");
            }
        }

        // All three values are forwarded; the log joins them with dashes, for example
        // TntAgent-batteryLevelUpdate-true-80-3 for charging, level 80 and power level 3.
        @Override
        public void onBatteryInfoUpdate(boolean isCharging, int batteryLevel, int powerLevel) {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onBatteryInfoUpdate(isCharging, batteryLevel, powerLevel);
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-batteryLevelUpdate-" + isCharging+"-"+batteryLevel+"-"+powerLevel, e);
                        }
                    }
                }, "TntAgent-batteryLevelUpdate");
            }
        }

        // Connect and disconnect arrive as separate tasks, each delivered to a fresh snapshot of
        // wifiListeners.
        @Override
        public void onWifiConnected() {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onWifiConnected();
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-wifiConnected-", e);
                        }
                    }
                }, "TntAgent-wifiConnected");
            }
        }

        // Same shape as onWifiConnected; task and log name wifiDisconnected.
        @Override
        public void onWifiDisconnected() {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onWifiDisconnected();
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-wifiDisconnected-", e);
                        }
                    }
                }, "TntAgent-wifiDisconnected");
            }
        }

        // The task and log name for this method is clientConnected, not handshakeSuccess.
        @Override
        public void onHandshakeSuccess() {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onHandshakeSuccess();
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-clientConnected-", e);
                        }
                    }
                }, "TntAgent-clientConnected");
            }
        }

        // Task and log name clientDisconnect; like every relay here, it makes one call per
        // listener in the snapshot, in list order.
        @Override
        public void onClientDisconnect() {
            if (wifiListeners != null) {
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiListeners != null) {
                                List<WebSocketListener> tmps = new ArrayList<>(wifiListeners);
                                for (WebSocketListener listener : tmps) {
                                    listener.onClientDisconnect();
                                }
                                tmps.clear();
                            }
                        } catch (Exception e) {
                            SdkLogger.warn("TntAgent", "TntAgent-clientDisconnect-", e);
                        }
                    }
                }, "TntAgent-clientDisconnect");
            }
        }

    };
}
