/*
 * Joins a named access point and reports Wi-Fi events to one Listener. On Android Q and later it
 * asks ConnectivityManager for a network matching a WifiNetworkSpecifier and relies on
 * networkCallback. Before Q it writes a WifiConfiguration, enables it and arms its own Handler
 * timeout. targetSsid, stored in quotes as WifiInfo.getSSID reports plain names, marks a join in
 * progress: the network callbacks and the timer ignore events while it is empty, and failure,
 * loss, timeout or Wi-Fi turning off clear it. The constructor registers networkCallback and a
 * broadcast receiver at once, so events can flow before connectWifi.
 */
package com.torsatec.penblesdk.wifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;

import com.torsatec.penblesdk.core.WifiState;
import com.torsatec.penblesdk.utils.ExecutorUtils;
import com.torsatec.penblesdk.utils.SdkLogger;

public class WifiOperation {
    /**
     * Empty means no join is wanted; otherwise it holds the quoted SSID.
     */
    private String targetSsid = "";


    private Context context;
    // Wi-Fi管理器
    private WifiManager wifiManager;

    private ConnectivityManager connectivityManager;
    /**
     * Holds the id from addNetwork, before Q only, and -1 when there is none; timeout, loss and
     * Wi-Fi going off delete that network.
     */
    private int connectingNetworkId = -1;
    /**
     * Stops repeated onAvailable calls for the same join from notifying twice; each join starts
     * with it cleared.
     */
    private boolean networkConnected = false;
    // 通知回调
    private Listener listener;
    /**
     * Message 0 is armed only by the pre-Q branch; Handler() binds to the constructing thread's
     * Looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Wifi连接超时？连接失败
            if (TextUtils.isEmpty(targetSsid)) {
                logInfo("not wifi connect request ignore");
                return;
            }
            // The half-joined configuration is deleted before the timeout is reported.
            if (connectingNetworkId != -1) {
                wifiManager.removeNetwork(connectingNetworkId);
                connectingNetworkId = -1;
            }
            targetSsid = "";
            if (listener != null) {
                listener.onConnectTimeout();
            }
        }
    };

    /**
     * The same object serves both the constructor's general request and the specifier request of a
     * join.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // The general request matches any Wi-Fi network, so the current SSID picks out the
            // pen's. Example: a target "\"abc\"" matches getSSID "\"abc\"", but not "\"home\"".
            WifiInfo wifiInfo = getConnectionInfo();
            logInfo("wifiConnected:" + network + " wifi:" + wifiInfo);
            String ssidNew = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(targetSsid) && targetSsid.equals(wifiInfo.getSSID())) {
                // Repeated onAvailable calls for the same join are dropped here.
                if (networkConnected) {
                    logInfo("isConnected not repeat callback");
                    return;
                }
                networkConnected = true;
                // Stops the pre-Q timeout; the target is kept so that onLost can recognise this
                // network.
                timeoutHandler.removeMessages(0);
                if (!TextUtils.isEmpty(targetSsid) && listener != null) {
                    listener.onWifiConnected();
                }
            } else {
                logInfo("curr connected wifi:" + ssidNew + " Mismatch:" + targetSsid);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            logDebug("disconnect:" + network);
            // Reports only if this join had connected; clearing the target makes any later onLost
            // be ignored.
            if (!TextUtils.isEmpty(targetSsid) && networkConnected) {
                if (connectingNetworkId != -1) {
                    boolean isSuc = wifiManager.removeNetwork(connectingNetworkId);
                    logInfo("removeOldNetwork(" + connectingNetworkId + ") result：" + isSuc);
                    connectingNetworkId = -1;
                }
                networkConnected = false;
                targetSsid = "";
                if (listener != null) {
                    listener.onWifiDisconnected();
                }
            } else {
                logInfo("not wifi connect request ignore");
            }
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            // The specifier request ends here when it times out or cannot be met; Android has then
            // released the callback, so requestWifiNetwork registers the general request again to
            // keep receiving events.
            logDebug("wifi connect timeout,onUnavailable");
            if (TextUtils.isEmpty(targetSsid)) {
                logInfo("not wifi connect request ignore");
                return;
            }
            targetSsid = "";
            connectingNetworkId = -1;
            timeoutHandler.removeMessages(0);
            requestWifiNetwork();
            if (listener != null) {
                listener.onConnectTimeout();
            }
        }
    };

    /**
     * Runs on the main thread and posts each listener call through executeOnce.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                final WifiState status = WifiState.fromValue(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                // Any state but ON or TURNING_ON, such as off, turning off or unknown, ends a
                // pending join.
                if (WifiState.ON != status &&
                        WifiState.TURNING_ON != status) {

                    if (connectingNetworkId != -1) {
                        boolean isSuc = wifiManager.removeNetwork(connectingNetworkId);
                        logInfo("removeOldNetwork(" + connectingNetworkId + ") result：" + isSuc);
                        connectingNetworkId = -1;
                    }
                    // A disconnect is reported only when a join was targeted.
                    if (!TextUtils.isEmpty(targetSsid)) {
                        targetSsid = "";
                        if (listener != null) {
                            ExecutorUtils.executeOnce(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onWifiDisconnected();
                                }
                            }, "WIFI_STATE_CHANGED_ACTION_wifiDisconnected");
                        }
                    }
                }
                // The change is forwarded for every state, ON included, after any disconnect
                // above.
                final WifiState statePre = WifiState.fromValue(intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                logInfo("Wifi State Change state:" + status + " statePre:" + statePre);
                if (listener != null) {
                    ExecutorUtils.executeOnce(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWifiStatusChange(status, statePre);
                        }
                    }, "WIFI_STATE_CHANGED_ACTION");
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Scan results are forwarded whether or not a join is in progress.
                logInfo("---wifiScanFinish---");
                if (listener != null) {
                    ExecutorUtils.executeOnce(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWifiScanFinish();
                        }
                    }, "SCAN_RESULTS_AVAILABLE_ACTION");
                }
            }
        }
    };

    WifiOperation(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered at once, so onAvailable can fire for a Wi-Fi network that is already up; with
        // no target set, it is only logged.
        requestWifiNetwork();
        //监听Wi-Fi状态的变化
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.getApplicationContext().registerReceiver(wifiStateReceiver, intentFilter);
    }

    private void logInfo(String msg) {
        SdkLogger.info("WifiOperation", msg);
    }

    private void logDebug(String msg) {
        SdkLogger.warn("WifiOperation", msg);
    }

    private void requestWifiNetwork() {
        // Dropping the INTERNET capability lets a Wi-Fi network without internet access, such as
        // the pen's, match.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivityManager.requestNetwork(builder.build(), networkCallback);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    boolean connectWifi(final String ssid, String password, final int type, int connectTimeout) {
        logInfo("connectWifi ssid:" + ssid + " passWord:***" + " connectTimeout:" + connectTimeout);
        // Example: ssid abc is stored as "\"abc\"", the form the SSID comparisons below expect.
        targetSsid = "\"" + ssid + "\"";
        // Cleared so the repeated-callback guard cannot block this new join.
        networkConnected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier specifier;
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid);

            // A type outside 1 to 4 sets no security, so the request is for an open network.
            switch (type) {
                case 1: {
                    builder.setWpa2Passphrase(password);
                } break;
                case 2: {
                    WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                    enterpriseConfig.setPassword(password);
                    builder.setWpa2EnterpriseConfig(enterpriseConfig);
                } break;
                case 3: {
                    builder.setWpa3Passphrase(password);
                } break;
                case 4: {
                    WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                    enterpriseConfig.setPassword(password);
                    builder.setWpa3EnterpriseConfig(enterpriseConfig);
                } break;
            }
            specifier = builder.build();
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();

            // The timeout ends in onUnavailable; the Handler timeout is used only on older
            // versions. The callback is already registered by the constructor's request, and Android
            // takes one callback object once only.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // This overload needs a positive timeout; the agent always passes at least one
            // millisecond.
            connectivityManager.requestNetwork(request, networkCallback, connectTimeout);
        } else {
            //disable current wifi
            int id = wifiManager.getConnectionInfo().getNetworkId();
            // The result is only logged; a failure does not stop the join.
            logInfo("disableOldNetwork(" + id + "):" + wifiManager.disableNetwork(id));
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            //remove old saved wifi
            for (WifiConfiguration config : configuredNetworks) {
                if (config.SSID.equals(targetSsid)) {
                    boolean isSuc = wifiManager.removeNetwork(config.networkId);
                    logInfo("removeOldNetwork(" + config.networkId + ") result：" + isSuc);
                    break;
                }
            }
            WifiConfiguration conf = new WifiConfiguration();
            // Clearing every bit set lets only the flags chosen below apply.
            conf.allowedAuthAlgorithms.clear();
            conf.allowedGroupCiphers.clear();
            conf.allowedKeyManagement.clear();
            conf.allowedPairwiseCiphers.clear();
            conf.allowedProtocols.clear();
            //Wi-Fi名称
            conf.SSID = targetSsid;
            //Wi-Fi密码
            switch (type){
                case 1: {
                    // The passphrase must be quoted, like the SSID.
                    conf.preSharedKey = "\"" + password + "\"";
                    conf.hiddenSSID = true;//隐藏
                    //开放系统认证
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    //TKIP和CCMP都支持
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    //TKIP和CCMP都支持
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.status = WifiConfiguration.Status.ENABLED;
                }break;
                case 2: {
                    // WEP with shared-key authentication; the key goes in slot 0, quoted.
                    conf.hiddenSSID = true;
                    conf.wepKeys[0] = "\"" + password + "\"";//WEP加密-密码
                    //WEP加密提供两种身份验证方式：开放系统认证和共享密钥认证
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    //WEP40和WEP104都支持，40/64都表示ASCLL码中5个字符，104/128都表示ASCLL码中13字符
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }break;
                default: {
                    // Open network: no key management and no password.
                    conf.wepKeys[0] = "";
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.wepTxKeyIndex = 0;
                    conf.priority=20000;
                }break;
            }
            int netId = wifiManager.addNetwork(conf);
            // A negative id means the add failed; the cleared target makes the callbacks ignore
            // this join.
            if (netId < 0) {
                targetSsid = "";
                logDebug("add wifi config fail:" + netId);
                return false;
            }
            // The timer is armed and the id recorded before enabling, so a timeout can always
            // remove the network. If enabling fails, the cleared target makes the timer a no-op.
            // A timer left from an earlier attempt is dropped first, so it cannot end this one.
            timeoutHandler.removeMessages(0);
            // Delay is connectTimeout in milliseconds.
            timeoutHandler.sendEmptyMessageDelayed(0, connectTimeout);
            connectingNetworkId = netId;
            boolean isSuc = wifiManager.enableNetwork(netId, true);
            if (!isSuc) {
                targetSsid = "";
                connectingNetworkId = -1;
            } else {
                startWifiScan();
            }
            // True means only that enabling was accepted; the join itself is confirmed by
            // onAvailable.
            return isSuc;
        }
        // Reached only on Q and later.
        return true;
    }

    /**
     * Returns false when Wi-Fi is off; otherwise it returns startScan's result, and the results
     * come back through SCAN_RESULTS_AVAILABLE_ACTION.
     */
    boolean startWifiScan() {
        if (!isWifiEnabled()) {
            return false;
        }
        return wifiManager.startScan();
    }

    WifiInfo getConnectionInfo(){
        return wifiManager.getConnectionInfo();
    }

    /**
     * onWifiStatusChange, onWifiScanFinish and the receiver's onWifiDisconnected are posted
     * through executeOnce. The other calls run on the thread that delivers the network callback or
     * the timer.
     */
    interface Listener {

        /**
         * The current state comes first and the previous state second.
         */
        void onWifiStatusChange(WifiState status, WifiState statePre);

        void onWifiScanFinish();

        void onWifiConnected();

        void onWifiDisconnected();

        void onConnectTimeout();

    }
}
