package com.torsatec.penblesdk.utils;

import com.torsatec.penblesdk.ble.agent.BluetoothLeOperation;
import com.torsatec.penblesdk.BleErrorCodes.OtaPushError;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetTimeCmd;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Sends the finish command (id 51) on its own one-thread pool. It resends until a reply arrives,
 * the pool is shut down, or 5 attempts are made.
 */
class SendFinishLoop implements Runnable {

    final ThreadPoolExecutor executor;
    final int finishCode;
    final OtaPushHelper owner;

    boolean resultReceived;
    int retryCount;
    boolean sending;

    SendFinishLoop(OtaPushHelper owner, ThreadPoolExecutor executor, int code) {
        this.owner = owner;
        this.executor = executor;
        this.finishCode = code;
        this.resultReceived = false;
        this.retryCount = 0;
        sending = false;
    }

    @Override
    public void run() {
        // Sends only while the push is marked interrupted. When interrupted is false, the body
        // never runs and nothing is sent.
        while (owner.interrupted && !resultReceived && retryCount < 5 && !executor.isShutdown()) {
            SdkLogger.info("OtaPushHelper", "sendFinish count:" + retryCount);

            BluetoothLeOperation bluetoothLeOperation = BluetoothLeOperation.getInstance();
            // A dropped link ends the resends immediately, with no error callback.
            if (bluetoothLeOperation == null || !bluetoothLeOperation.isConnected()) {
                SdkLogger.info("OtaPushHelper", "bluetoothLeOperation is disconnect", new Object[0]);
                return;
            }

            sending = true;
            boolean sended = bluetoothLeOperation.sendData(new int[]{51},
                    new SetTimeCmd(owner.sessionId, finishCode).pack(), new SendAckCallback(this),
                    new SendResultCallback(this));

            if (!sended) {
                sending = false;
                if (owner.callback != null && !owner.interrupted) {
                    owner.callback.onResult(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                }
            }

            // 等待发送回调，最多约 200ms
            int cont = 0;
            // Waits up to 10 × 20 ms = 200 ms for the send result before the next attempt. The
            // wait ends sooner once sending is cleared.
            do {
                // The locker is a fresh local object, so nothing wakes it. Each wait lasts the
                // full 20 ms.
                Object locker = new Object();
                synchronized (locker) {
                    locker.notify();
                    try {
                        locker.wait(20);
                    } catch (InterruptedException e) {
                        SdkLogger.error("OtaPushHelper", e, "sendFinish : count:" + retryCount);
                    }
                    locker.notify();
                }
            } while (++cont < 10 && sending);
            retryCount++;
        }

        SdkLogger.info("OtaPushHelper", "sendFinish executorService purge if (!isInterrupt || isResult || count >= 3)", new Object[0]);
    }
}
