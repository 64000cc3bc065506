/*
 * Runs one Bluetooth LE GATT link for the SDK: scanning, connecting, service discovery, MTU
 * negotiation, then a serial request queue on top of the link. Callers add requests to
 * requestQueue, and a loop started when the link comes up runs them one at a time through
 * executeRequest. Each request stays in currentRequest until a GATT callback, a refused call or a
 * timeout passes it to onRequestFinished. Write requests that carry a PacketCallback are also kept
 * in pendingResponses, and onCharacteristicChanged matches notification packets against their
 * reply codes. connectionState is written by the GATT callback, the adapter broadcast receiver,
 * connect and disconnect, and release resets the shared state after a link ends.
 */
package com.torsatec.penblesdk.ble.agent;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.core.model.Request;
import com.torsatec.penblesdk.utils.ExecutorUtils;
import com.torsatec.penblesdk.utils.HexMd5Utils;
import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothLeOperation {
    private static final String TAG = "BluetoothLeOperation";
    /* status reported when the GATT call could not be started */
    private static final int WRITE_PROHIBITED = -99;
    /* status reported when a request got no answer in time */
    private static final int REQUEST_TIMEOUT = -98;
    /**
     * getInstance returns null until createInstance has run, and the instance keeps the Context
     * from that first call.
     */
    @SuppressLint("StaticFieldLeak")
    private static BluetoothLeOperation instance = null;
    private BleCallback callback = null;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private GattCallback gattCallback;
    private BtStatusReceiver statusReceiver = null;
    private BluetoothLeScanner scanner = null;
    private ScanResultCallback scanCallback = null;
    private List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    /**
     * Holds a raw code that is read back through ConnectState.fromCode: the GATT callback stores
     * BluetoothProfile states, the receiver stores adapter states, and other code stores
     * ConnectState codes. NONE makes getState report the adapter's state instead.
     */
    private int connectionState = ConnectState.NONE.getCode();
    /**
     * Set true when the link reports STATE_CONNECTED and cleared only by release. Together with
     * gatt being non-null it forms isConnected, which gates the loop, executeRequest,
     * discoverServices, requestMtu and disconnect.
     */
    private boolean connected = false;
    /*是否主动断开，如果主动断开则不断线重连*/
    boolean manualDisconnect = false;

    /**
     * The value asked for in onServicesDiscovered. Each successful onMtuChanged overwrites it, and
     * release does not reset it, so a later link asks for the last negotiated size.
     */
    private int mtuSize = 93;
    /**
     * Tells the first MTU result, which completes or aborts the connection, apart from later ones,
     * which are only forwarded. release sets it back to false.
     */
    private boolean mtuNegotiated = false;

    /**
     * FIFO of requests not yet started. The loop takes one only while currentRequest is null, so
     * at most one queued GATT operation is in flight at a time. release and the failure limit
     * clear it.
     */
    private LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>();

    /**
     * Changed by the app's, the loop's and the GATT callback's threads, always under this object's
     * lock.
     */
    private LinkedList<Request> pendingResponses = new LinkedList<>();
    /**
     * Counts nonzero statuses in a row in onRequestFinished. A success, any incoming notification
     * or release sets it back to 0.
     */
    private int sendFailCount = 0;
    /**
     * The limit is passed when the count exceeds it. With 5, the sixth failure in a row clears
     * both queues and drops the link.
     */
    private int maxSendFailCount = 5;
    /**
     * Counts status-133 disconnects until release sets it to 0.
     */
    private int reconnectCount = 0;

    /**
     * A new executor is created on each STATE_CONNECTED and release shuts it down and nulls it;
     * the loop returns once it sees either case.
     */
    private ExecutorService executor;

    /**
     * Polls every 30 ms. Any exception is logged and the loop goes on, so only the executor check
     * ends it.
     */
    private Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    if (executor == null || executor.isShutdown()) {
                        return;
                    }
                    if (!isConnected() || requestQueue.isEmpty()) {
                        /*
                         * No request to run, or the client is not connected.
                         * Wait a moment before checking again.
                         */
                        Thread.sleep(30);
                    } else {
                        if (currentRequest == null) {
                            // take removes the head, so a request that fails to start is dropped,
                            // not retried.
                            Request request = requestQueue.take();
                            if (!executeRequest(request)) {
                                /*
                                 * Executing the request failed. Wait before the next one.
                                 */
                                Thread.sleep(30);
                            }
                        } else {
                            // Does this request time out?
                            if (currentRequest.isTimedOut()) {
                                // The GATT callbacks ignore a request once isTimedOut is true.
                                // This call is what finishes it: it counts as a failure, calls the
                                // request's ByteCallback with null data and frees currentRequest
                                // for the next request.
                                onRequestFinished(null, REQUEST_TIMEOUT);
                            }
                            /*
                             * Another request is running. Wait for a time out or a successful
                             * characteristic read/write.
                             */
                            Thread.sleep(30);
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.error(TAG, e);
                }
            }
        }
    };
    /**
     * The one queued request whose GATT operation is in flight. It is volatile because the loop
     * thread and the GATT callback thread both read and clear it. executeRequest sets it;
     * onRequestFinished, release and the default case clear it.
     */
    private volatile Request currentRequest;

    /* Restrict creation of this class to itself */
    private BluetoothLeOperation(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /* Return the singleton instance of this class */
    public static BluetoothLeOperation getInstance() {
        return instance;
    }

    /* Create the singleton instance of this class */
    static BluetoothLeOperation createInstance(Context context) {
        if (instance == null) {
            synchronized (BluetoothLeOperation.class) {
                if (instance == null) {
                    instance = new BluetoothLeOperation(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when there is no gatt, the service is not among the discovered ones, or the
     * characteristic is absent. executeRequest turns that null into a WRITE_PROHIBITED result.
     */
    private BluetoothGattCharacteristic findCharacteristic(final UUID serviceUuid,
                                                           final UUID characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) return null;
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Finds the client configuration descriptor and sets its value locally only; nothing is
     * written to the device here. With enable true, a characteristic with PROPERTY_INDICATE gets
     * ENABLE_INDICATION_VALUE and any other gets ENABLE_NOTIFICATION_VALUE. With enable false it
     * gets DISABLE_NOTIFICATION_VALUE.
     */
    private BluetoothGattDescriptor prepareDescriptor(final UUID serviceUuid,
                                                      final UUID characteristicUuid, final boolean enable) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return null;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.clientConfigDescriptor);
        if (descriptor == null) {
            return null;
        }

        // If a characteristic offers both notify and indicate, indication is chosen.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
        descriptor.setValue(enable ? (indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return descriptor;
    }

    /**
     * Same lookup as prepareDescriptor but leaves the descriptor's value as it is.
     */
    private BluetoothGattDescriptor findDescriptor(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return null;
        }

        return characteristic.getDescriptor(BleUuids.clientConfigDescriptor);
    }

    private void logInfo(String info) {
        SdkLogger.info(TAG, info);
    }

    private void logWarning(String info) {
        SdkLogger.warn(TAG, info);
    }

    private void logError(String info) {
        SdkLogger.error(TAG, info);
    }

    private void logCharacteristic(String prefix, final BluetoothGattCharacteristic characteristic) {
        // The check avoids building the hex string when debug logging is off.
        if (SdkLogger.enabled && SdkLogger.minLevel <= Log.DEBUG) {
            SdkLogger.debug(TAG, characteristic.getUuid() + " " + prefix + " Arrays_value: " + HexMd5Utils.bytesToHex(characteristic.getValue()));
        }
    }

    private void logDescriptor(String prefix, final BluetoothGattDescriptor descriptor) {
        if (SdkLogger.enabled && SdkLogger.minLevel <= Log.DEBUG) {
            SdkLogger.debug(TAG, descriptor.getCharacteristic().getUuid() + "(" + descriptor.getUuid() + ") " + prefix + " Arrays_value: " + HexMd5Utils.bytesToHex(descriptor.getValue()));
        }
    }

    /**
     * Starts one GATT operation and records it as currentRequest. It returns false when nothing
     * was started: not connected, null request, missing target or unknown type; a missing target
     * is reported as WRITE_PROHIBITED at once. It returns true once the GATT call was made, even
     * if the call was refused at once. In that case onRequestFinished has already reported
     * WRITE_PROHIBITED and cleared currentRequest.
     */
    private synchronized boolean executeRequest(Request request) {
        if (!isConnected() || request == null) return false;
        // Set before the GATT call so that a completion callback on another thread finds the
        // request to finish.
        currentRequest = request;
        SdkLogger.info(TAG, HexMd5Utils.bytesToHex(currentRequest.getData()) + "-" +
                "checkRequest-" + Arrays.toString(currentRequest.getReplyCodes()));
        switch (request.getType()) {
            case CharacteristicWrite: {
                BluetoothGattCharacteristic characteristic = findCharacteristic(
                        request.getServiceUuid(), request.getCharacteristicUuid());
                if (characteristic == null) {
                    // Each poll keeps only the most recently added pending entry that lists the
                    // code and removes older ones. The kept entry stays in pendingResponses.
                    for (int code : request.getReplyCodes()) {
                        pollResponse(code);
                    }
                    onRequestFinished(null, WRITE_PROHIBITED);
                    // The loop sleeps 30 ms before taking the next request.
                    return false;
                }
                characteristic.setValue(request.getData());
                logCharacteristic("CharacteristicWrite", characteristic);
                final boolean result = gatt.writeCharacteristic(characteristic);
                // false means Android would not start the operation. The request is finished at
                // once so the queue does not wait for a timeout.
                if (!result) {
                    onRequestFinished(null, WRITE_PROHIBITED);
                }
                return true;
            }
            case CharacteristicRead: {
                BluetoothGattCharacteristic characteristic = findCharacteristic(
                        request.getServiceUuid(), request.getCharacteristicUuid());
                if (characteristic == null) {
                    for (int code : request.getReplyCodes()) {
                        pollResponse(code);
                    }
                    onRequestFinished(null, WRITE_PROHIBITED);
                    return false;
                }
                logCharacteristic("CharacteristicRead", characteristic);
                final boolean result = gatt.readCharacteristic(characteristic);
                if (!result) {
                    onRequestFinished(null, WRITE_PROHIBITED);
                }
                return true;
            }
            case DescriptorRead: {
                BluetoothGattDescriptor descriptor = findDescriptor(
                        request.getServiceUuid(), request.getCharacteristicUuid());
                if (descriptor == null) {
                    for (int code : request.getReplyCodes()) {
                        pollResponse(code);
                    }
                    onRequestFinished(null, WRITE_PROHIBITED);
                    return false;
                }
                logDescriptor("DescriptorRead", descriptor);
                final boolean result = gatt.readDescriptor(descriptor);
                if (!result) {
                    onRequestFinished(null, WRITE_PROHIBITED);
                }
                return true;
            }
            case DescriptorWrite: {
                BluetoothGattDescriptor descriptor;
                // A notify request gets the enable value from prepareDescriptor. Any other request
                // writes the request's own data into the descriptor.
                if (request.isNotify()) {
                    descriptor = prepareDescriptor(request.getServiceUuid(), request.getCharacteristicUuid(), request.isNotify());
                } else {
                    descriptor = findDescriptor(request.getServiceUuid(), request.getCharacteristicUuid());
                }
                if (descriptor == null) {
                    for (int code : request.getReplyCodes()) {
                        pollResponse(code);
                    }
                    onRequestFinished(null, WRITE_PROHIBITED);
                    return false;
                }
                if (!request.isNotify()) {
                    descriptor.setValue(request.getData());
                }
                logDescriptor("DescriptorWrite", descriptor);
                final boolean result = gatt.writeDescriptor(descriptor);
                if (!result) {
                    onRequestFinished(null, WRITE_PROHIBITED);
                }
                return true;
            }
            default: {
                // Unknown types clear currentRequest without calling any callback.
                currentRequest = null;
                return false;
            }
        }
    }

    /**
     * The only caller passes a null PacketCallback, so reads never add to pendingResponses.
     * sentTime is stamped when the request is queued, not when it starts.
     */
    private boolean enqueueRead(UUID serviceUuid, UUID characteristicUuid, int[] reqs,ByteCallback callback, PacketCallback packetCallback) {
        final Request request = new Request(Request.RequestType.CharacteristicRead, reqs, serviceUuid, characteristicUuid, null, callback, packetCallback);
        request.setSentTime(System.currentTimeMillis());
        boolean addResult = requestQueue.add(request);
        if (addResult && packetCallback != null) {
            pendingResponses.add(request);
        }
        return addResult;
    }

    /**
     * The pending entry is added when the request is queued, before the write goes out, so a reply
     * can match it as soon as it arrives. Its only caller, sendData, holds this object's lock for
     * the add.
     */
    private boolean enqueueWrite(final UUID serviceUuid, final UUID characteristicUuid, int[] reqCodes, final byte[] data, ByteCallback callback, PacketCallback packetCallback) {
        final Request request = new Request(Request.RequestType.CharacteristicWrite, reqCodes, serviceUuid, characteristicUuid, data, callback, packetCallback);
        request.setSentTime(System.currentTimeMillis());
        boolean addResult = requestQueue.add(request);
        if (addResult && packetCallback != null) {
            pendingResponses.add(request);
        }
        return addResult;
    }

    /**********************接口回调*******************/
    public interface BleCallback {
        void onSendFailed();

        void onScanFailed(final int errorCode);

        void onScanResult(final ScanResult scanResult);

        void onNotify(final byte[] data);

        void onStateChanged(final ConnectState status);

        void onReadRssi(final int rssi, final int status);

        /**
         * Receives the battery characteristic's first byte read as an unsigned 8-bit value.
         */
        void onBatteryLevel(final int status);

        void onMtuChanged(final int mtu, final int status);
    }

    /*****************扫描回调类****************/
    private class ScanResultCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            logInfo("onBatchScanResults: " + Arrays.deepToString(results.toArray()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            logError("onScanFailed. errorCode: " + errorCode);
            if (callback != null) {
                callback.onScanFailed(errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (callback != null) {
                callback.onScanResult(result);
            }
        }
    }

    /*********蓝牙状态改变广播*****************/
    private class BtStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    final int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    connectionState = state;
                    ConnectState status = ConnectState.fromCode(state);
                    logInfo("BtStatusReceiver: " + status.toString());
                    if (callback != null) {
                        callback.onStateChanged(status);
                    }
                    if (status == ConnectState.OFF) {
                        release();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    /***************************** 请求更新的callback ****************************/
    public class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            ConnectState connectStatus = ConnectState.fromCode(newState);
            logInfo("onConnectionStateChange:errorCode: " + status + " newState: " + connectStatus);
            // A repeated state is dropped, so one link does not start two loops or send the same
            // notice twice.
            if (connectionState == newState) return;
            connectionState = newState;

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    executor = ExecutorUtils.createExecutor("ble-loops");
                    executor.execute(loopRunnable);
                    // Requests can run from here on, before MTU negotiation ends, because
                    // isConnected only needs gatt and this flag.
                    connected = true;
                    if (!discoverServices()) {
                        // disconnect alone does not release; the STATE_DISCONNECTED that follows
                        // does.
                        disconnect();
                    }
                    return;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (manualDisconnect) {
                        release();
                        manualDisconnect = false;
                        return;
                    }
                    // Status 133 retries up to five times, while reconnectCount is 1 to 5. The
                    // sixth time falls through to release, as does a link that had come up
                    // (connect would not reconnect it). Only release resets the counter.
                    if (status == 133) {
                        reconnectCount++;
                        logWarning("reconnectBleCount:" + reconnectCount);
                        if (reconnectCount <= 5 && !connected) {
                            if (BluetoothLeOperation.this.gatt != null) {
                                // Setting CONNECTING first makes connect skip its own CONNECTING
                                // notice. connect then closes this gatt and opens a new one to the
                                // same address.
                                connectionState = ConnectState.CONNECTING.getCode();
                                connect(BluetoothLeOperation.this.gatt.getDevice().getAddress());
                                return;
                            } else {
                                logWarning("bluetoothGatt is null");
                            }
                        }
                    }

                    //unexpected disconnection
                    release();
                    break;
                default:
                    break;
            }
            if (callback != null) {
                callback.onStateChanged(connectStatus);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            logInfo("onMtuChanged: " + mtu + " status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuSize = mtu;
            }
            if (!mtuNegotiated) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnect();
                    return;
                } else {
                    mtuNegotiated = true;
                    connectionState = ConnectState.CONNECTED.getCode();
                    if (callback != null) {
                        callback.onStateChanged(ConnectState.CONNECTED);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onMtuChanged(mtu, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            logInfo("onServicesDiscovered: " + status);
            if (!requestMtu(mtuSize)) {
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            logCharacteristic("onCharacteristicRead: " + status, characteristic);
            if (currentRequest == null || currentRequest.isTimedOut()) return;
            if (Objects.equals(currentRequest.getCharacteristicUuid(), characteristic.getUuid())) {
                onRequestFinished(characteristic.getValue(), status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logCharacteristic("onCharacteristicWrite: " + status, characteristic);
            // This also fires for writes from writeCharacteristic, which bypass the queue. Such a
            // write can finish a queued request that targets the same characteristic UUID.
            if (currentRequest == null || currentRequest.isTimedOut()) return;
            if (Objects.equals(currentRequest.getCharacteristicUuid(), characteristic.getUuid())) {
                onRequestFinished(characteristic.getValue(), status);
            }
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
                                                         final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            logCharacteristic("onCharacteristicChanged-Thread:" + Thread.currentThread().getName(), characteristic);
            // Any incoming notification counts as proof the link works and clears the failure
            // streak.
            sendFailCount = 0;
            if (Objects.equals(characteristic.getUuid(), BleUuids.batteryLevelCharacteristic)) {
                if (callback != null) {
                    ExecutorUtils.executeOnce(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBatteryLevel(
                                    characteristic.getIntValue(
                                            BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                        }
                    }, "batteryLevelUpdate");
                }
                return;
            }
            final byte[] data = characteristic.getValue();

            // Only the pen's notify characteristic goes on to packet parsing; notifications from
            // other characteristics are dropped.
            if (!Objects.equals(BleUuids.notifyCharacteristic, characteristic.getUuid())) {
                return;
            }
            if (data == null || data.length <= 0) {
                return;
            }

            // The first byte selects the packet kind: 2 matches reply code 29, 1 matches the
            // 16-bit command at offset 1, and 4 matches reply code 101. Any other value is
            // ignored.
            int nReliableDataType = TntBleCommUtils.getInstance().readInt8(data, 0);
            switch (nReliableDataType) {
                case 2://file sync data
                    // The matched entry stays in pendingResponses because pollResponse does not
                    // remove it, so each packet of this kind reaches the same callback until
                    // removeResponse or release.
                    Request request = pollResponse(29);
                    if (request != null) {
                        final PacketCallback responseCallback = request.getPacketCallback();
                        if (responseCallback == null) return;
                        responseCallback.onPacket(data);
                    } else {
                        logWarning("File Sync Callback is Null");
                    }
                    break;
                case 1://cmd
                    int nCmd = TntBleCommUtils.getInstance().readInt16(data, 1);//cmd在包头，take out
                    request = pollResponse(nCmd);//Take out the corresponding send queue packet by cmd
                    if (request != null) {
                        //These commands keep their pending entry for further responses
                        if (!(nCmd == 26
                                || nCmd == 28
                                || nCmd == 52
                                || nCmd == 50
                                || nCmd == 61)) {
                            synchronized (BluetoothLeOperation.this) {
                                pendingResponses.remove(request);
                            }
                        }

                        final PacketCallback responseCallback = request.getPacketCallback();
                        if (responseCallback == null) return;
                        SdkLogger.info(TAG, "onCallback: " + nCmd);
                        // These commands are delivered on the GATT callback thread itself, in
                        // arrival order. Other commands each go through a separate executeOnce
                        // task.
                        if (nCmd == 20
                                || nCmd == 26
                                || nCmd == 28
                                || nCmd == 52
                                || nCmd == 50
                                || nCmd == 61) {
                            responseCallback.onPacket(data);
                        } else {
                            ExecutorUtils.executeOnce(new Runnable() {
                                @Override
                                public void run() {
                                    responseCallback.onPacket(data);
                                }
                            }, nCmd + "-onCallback");
                        }
                    } else {
                        // A command packet with no pending request is treated as unsolicited and
                        // goes to the app's onNotify.
                        if (callback != null) {
                            ExecutorUtils.executeOnce(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onNotify(data);
                                }
                            }, "bleNotify");
                        }
                    }
                    break;
                case 4:
                    request = pollResponse(101);
                    if (request != null) {
                        final PacketCallback responseCallback = request.getPacketCallback();
                        if (responseCallback == null) return;
                        responseCallback.onPacket(data);
                    } else {
                        logWarning("Ble Rate Test Callback is Null");
                    }
                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            logDescriptor("onDescriptorRead: " + status, descriptor);

            if (currentRequest == null || currentRequest.isTimedOut()) return;
            if (Objects.equals(currentRequest.getCharacteristicUuid(), descriptor.getCharacteristic().getUuid())) {
                onRequestFinished(descriptor.getValue(), status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            logDescriptor("onDescriptorWrite: " + status, descriptor);

            if (currentRequest == null || currentRequest.isTimedOut()) return;
            if (Objects.equals(currentRequest.getCharacteristicUuid(), descriptor.getCharacteristic().getUuid())) {
                onRequestFinished(descriptor.getValue(), status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            logInfo("onReadRemoteRssi: " + rssi + " status: " + status);
            if (callback != null) {
                callback.onReadRssi(rssi, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            logInfo("onReliableWriteCompleted: " + status);
        }
    }

    /************ finishing the request ************/
    private void onRequestFinished(final byte[] data, final int status) {
        if (currentRequest == null) return;
        // This local ByteCallback shadows the BleCallback field, which is why the app callback
        // below is reached through this.callback.
        ByteCallback callback = currentRequest.getCallback();
        SdkLogger.info(TAG, HexMd5Utils.bytesToHex(currentRequest.getData()) + "-" +
                "callBackRequest:" + Arrays.toString(currentRequest.getReplyCodes()) + " status:" + status);
        if (status != 0) {
            sendFailCount++;
            SdkLogger.info(TAG, "sendFailCount:" + sendFailCount);
            // Example: after five failures the count is 5, which is not above the limit; the sixth
            // makes it 6, which clears the queues. onSendFailed fires only if the link was still
            // up.
            if (sendFailCount > maxSendFailCount) {
                requestQueue.clear();
                synchronized (this) {
                    pendingResponses.clear();
                }
                if (isConnected()) {
                    gatt.disconnect();
                    if (this.callback != null) {
                        this.callback.onSendFailed();
                    }
                }
            }
        } else {
            sendFailCount = 0;
        }
        if (callback != null) {
            // The finished request's callback still runs after the queues were cleared. data is
            // null for timeouts and refused calls.
            callback.onResult(data, status);
        }
        currentRequest = null;
    }

    /**
     * Scans from newest to oldest, returns the newest entry whose reply codes contain code and
     * removes any older matches. Example: for [A{5}, B{5}], polling 5 returns B, removes A and
     * keeps B. An empty list or no match returns null.
     */
    private synchronized Request pollResponse(int code) {
        Request requestBean = null;
        if (pendingResponses.size() > 0) {
            for (int i = pendingResponses.size() - 1; i >= 0; i--) {
                int[] responseCodes = pendingResponses.get(i).getReplyCodes();
                if (containsCode(responseCodes, code)) {
                    if (requestBean == null) {
                        requestBean = pendingResponses.get(i);
                    } else {
                        pendingResponses.remove(i);
                    }
                }
            }
        }
        return requestBean;
    }

    /**
     * responseCodes must be non-null. An empty array never matches.
     */
    private boolean containsCode(int[] responseCodes, int code) {
        boolean flag = false;
        for (int responseCode : responseCodes) {
            if (responseCode == code) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Removes every pending entry that lists bleCmd. Besides release and the failure limit, this
     * drops entries that replies do not remove, such as those for commands 26 or 29.
     */
    public synchronized void removeResponse(int bleCmd) {

        if (pendingResponses.size() > 0) {
            for (int i = pendingResponses.size() - 1; i >= 0; i--) {
                int[] responseCodes = pendingResponses.get(i).getReplyCodes();
                if (containsCode(responseCodes, bleCmd)) {
                    pendingResponses.remove(i);
                    SdkLogger.info(TAG, "removeResponseBean:" + Arrays.toString(responseCodes));
                }
            }
        }
    }

    /*read the battery level*/
    boolean readBatteryLevel(ByteCallback callback) {
        // No packet callback is given, so no pending entry is made; the value comes back through
        // the ByteCallback when the read completes.
        int[] reqCodes = new int[]{-1};
        return enqueueRead(
                BleUuids.batteryService,
                BleUuids.batteryLevelCharacteristic,
                reqCodes, callback, null);
    }

    /*启用特征更改通知*/
    boolean enableNotify(ByteCallback callback) {
        // Two steps are needed: the queued request writes the descriptor to the device, and
        // setCharacteristicNotification makes Android deliver the notifications locally. The
        // request stays queued even when this returns false.
        Request request = new Request(
                Request.RequestType.DescriptorWrite,
                BleUuids.penService,
                BleUuids.notifyCharacteristic, true, callback, null);
        request.setSentTime(System.currentTimeMillis());
        boolean result = requestQueue.add(request);
        BluetoothGattDescriptor descriptor = prepareDescriptor(request.getServiceUuid(), request.getCharacteristicUuid(), true);
        // A null descriptor also covers a null gatt, since findCharacteristic returns null then,
        // so the gatt call below never sees null.
        if (descriptor == null) return false;
        return gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true) && result;
    }

    /**
     * With enable false the request is not a notify request, so executeRequest writes the
     * request's own data into the descriptor instead of a value from prepareDescriptor.
     */
    boolean setBatteryNotify(boolean enable, ByteCallback callback) {
        Request request = new Request(
                Request.RequestType.DescriptorWrite,
                BleUuids.batteryService,
                BleUuids.batteryLevelCharacteristic, enable, callback, null);
        request.setSentTime(System.currentTimeMillis());
        boolean addResult = requestQueue.add(request);
        BluetoothGattDescriptor descriptor = prepareDescriptor(request.getServiceUuid(), request.getCharacteristicUuid(), enable);
        if (descriptor == null) return false;
        return gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable) && addResult;
    }

    /**
     * Writes directly, bypassing requestQueue and currentRequest. The return value only tells
     * whether Android started the write.
     */
    public boolean writeCharacteristic(byte[] data) {
        final BluetoothGattCharacteristic characteristic =
                findCharacteristic(BleUuids.penService, BleUuids.writeCharacteristic);
        if (characteristic == null) {
            return false;
        } else {
            characteristic.setValue(data);
        }
        logCharacteristic("CharacteristicWrite", characteristic);
        return gatt.writeCharacteristic(characteristic);
    }

    //Reliable packets are sent, and the response packets are queued and transmitted in turn
    public synchronized boolean sendData(int[] reqCodes, byte[] data, ByteCallback callback, PacketCallback packetCallback) {
        SdkLogger.debug(TAG, "sendData:" + TntBleCommUtils.getInstance().toHex(data));
        return enqueueWrite(BleUuids.penService, BleUuids.writeCharacteristic,
                reqCodes, data, callback, packetCallback);
    }

    /******************释放*******************/
    void release() {
        disconnect();
        if (gatt != null) {
            gatt.close();
        }
        if (executor != null) {
            executor.shutdown();
        }

        sendFailCount = 0;
        reconnectCount = 0;
        executor = null;
        connected = false;
        gatt = null;
        gattCallback = null;
        mtuNegotiated = false;
        requestQueue.clear();
        synchronized (this) {
            pendingResponses.clear();
        }
        currentRequest = null;
        connectionState = ConnectState.NONE.getCode();
    }

    /******************获取状态**************************/
    private ConnectState getConnectionState() {
        return ConnectState.fromCode(connectionState);
    }

    /**
     * While connectionState is NONE the adapter's own state is mapped through
     * ConnectState.fromCode; without an adapter NONE is returned.
     */
    public ConnectState getState() {
        ConnectState connectState = ConnectState.NONE;
        if (connectionState == ConnectState.NONE.getCode()) {
            if (bluetoothAdapter != null) {
                connectState = ConnectState.fromCode(bluetoothAdapter.getState());
            }
        } else {
            connectState = getConnectionState();
        }
        return connectState;
    }

    public boolean isConnected() {
        // Becomes true at STATE_CONNECTED, before the app hears CONNECTED.
        return gatt != null && connected;
    }

    boolean isBleSupported() {
        if (bluetoothAdapter == null) return false;
        // Both an adapter and the system LE feature are needed.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    boolean isAdapterEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    boolean enableAdapter() {
        return bluetoothAdapter != null && bluetoothAdapter.enable();
    }

    boolean disableAdapter() {
        // Returns true at once when the adapter is already off.
        return bluetoothAdapter != null && (!bluetoothAdapter.isEnabled() || bluetoothAdapter.disable());
    }

    /**************停止开始扫描*************/
    boolean isScanning() {
        // Scanning is tracked by scanner being non-null. startScan sets it, and a successful
        // stopScan or a failed start clears it.
        return bluetoothAdapter != null && scanner != null;
    }

    boolean startScan() {
        // Returns false if a scan is already running, there is no adapter or LE support, or the
        // scanner cannot be obtained. scanFilters is an empty list, so every advertiser is
        // reported.
        if (bluetoothAdapter != null && scanner == null) {
            if (!isBleSupported()) {
                return false;
            }
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                return false;
            }
            scanCallback = new ScanResultCallback();
            logInfo("startScanBLE");
            try {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
                // Clearing scanner here keeps isScanning false after a failed start, so startScan
                // can try again.
                scanner = null;
                return false;
            }
        }
        return false;
    }

    boolean stopScan() {
        if (scanner == null) {
            return false;
        }
        logInfo("stopScanBLE");
        try {
            // If stopScan throws, both fields are kept, so isScanning stays true and a later
            // stopScan can retry.
            scanner.stopScan(scanCallback);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        scanCallback = null;
        scanner = null;
        return true;
    }

    /**************连接及断开连接*************/
    void connect(String btAddress) {
        // Ignored when the address is empty or the link is already up. Otherwise any old gatt is
        // closed first, so only one GATT client is held at a time.
        if (TextUtils.isEmpty(btAddress)) {
            logWarning("not connect mac isEmpty");
        } else {
            if (!isConnected()) {
                if (this.gatt != null) {
                    try {
                        this.gatt.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    this.gatt = null;
                }

                if (this.gattCallback != null) {
                    this.gattCallback = null;
                }

                BluetoothDevice conBtDevice = this.bluetoothAdapter.getRemoteDevice(btAddress);
                this.logInfo("start connect conBtDevice name:" + conBtDevice.getName() + " mac:" + conBtDevice.getAddress());
                this.gattCallback = new BluetoothLeOperation.GattCallback();
                // autoConnect false makes a direct attempt. Its outcome arrives in
                // onConnectionStateChange.
                this.gatt = conBtDevice.connectGatt(this.context, false, this.gattCallback);
                // CONNECTING is announced only when it is not already the state, as during a 133
                // retry.
                if (this.gatt != null && this.connectionState != ConnectState.CONNECTING.getCode()) {
                    this.connectionState = ConnectState.CONNECTING.getCode();
                    if (this.callback != null) {
                        this.callback.onStateChanged(ConnectState.CONNECTING);
                    }
                }
            } else {
                logWarning("wifiConnected,not connect:" + btAddress);
            }

        }
    }

    /**
     * A non-null callback registers the adapter state receiver; null unregisters it.
     */
    void setCallback(BluetoothLeOperation.BleCallback callback) {
        this.callback = callback;
        if (callback != null) {
            this.registerStatusReceiver();
        } else {
            this.unregisterStatusReceiver();
        }
    }

    private void registerStatusReceiver() {
        this.statusReceiver = new BluetoothLeOperation.BtStatusReceiver();
        IntentFilter filter = new IntentFilter();
        // Only adapter on/off changes are received, and they are handled by BtStatusReceiver.
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.context.registerReceiver(this.statusReceiver, filter);
    }

    private void unregisterStatusReceiver() {
        if (this.statusReceiver != null) {
            try {
                this.context.unregisterReceiver(this.statusReceiver);
            } catch (Exception exception) {
            }
            this.statusReceiver = null;
        }
    }

    /**
     * The result is delivered in onServicesDiscovered, which then asks for the MTU.
     */
    private boolean discoverServices() {
        if (!isConnected()) return false;
        logInfo("start discoverServices");
        return gatt.discoverServices();
    }

    boolean requestMtu(int mtu) {
        // False when there is no link or Android refuses the request; the result comes back in
        // onMtuChanged.
        if (!isConnected()) return false;
        logInfo("start requestMtu " + mtu);
        return gatt.requestMtu(mtu);
    }

    void disconnect() {
        // Does nothing without a link or while DISCONNECTING. The final state comes later from
        // onConnectionStateChange, which releases.
        if (isConnected() && getConnectionState() != ConnectState.DISCONNECTING) {
            if (!manualDisconnect) {
                connectionState = ConnectState.DISCONNECTING.getCode();
                if (callback != null) {
                    callback.onStateChanged(ConnectState.DISCONNECTING);
                }
            }
            logInfo("start disconnect");
            gatt.disconnect();
        }
    }

    /**
     * Returns the last successfully negotiated MTU, or 93 if none has succeeded.
     */
    int getMtuSize() {
        return mtuSize;
    }
}
