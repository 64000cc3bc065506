/*
 * Streams a firmware file to a connected BLE device in chunks of at most 80 bytes, driven by byte
 * ranges the device requests. startPush opens the file and sendStartCommand sends SetDeviceInfoCmd
 * with the file CRC as session id, then listens for two response types. Type 50 reports device
 * status. Type 52 asks for a range, which either starts a one-thread worker through startLoop or
 * is parked in pendingStart/pendingEnd for the running worker to pick up. The worker reads, writes
 * and retries each chunk, reports progress, and ends through sendFinish, which stops the worker
 * and hands the outcome to a SendFinishLoop. The fields running, interrupted, file, executor and
 * the offsets are shared by the caller, the BLE callbacks and the worker thread; cancel sets
 * interrupted and shuts the pool so the worker exits and reports the interruption.
 */
package com.torsatec.penblesdk.utils;

import android.annotation.SuppressLint;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torsatec.penblesdk.ble.agent.BluetoothLeOperation;
import com.torsatec.penblesdk.ble.agent.ByteCallback;
import com.torsatec.penblesdk.ble.agent.PacketCallback;
import com.torsatec.penblesdk.BleErrorCodes.OtaPushError;
import com.torsatec.penblesdk.core.Callbacks.FileCallback;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetDeviceInfoCmd;
import com.torsatec.penblesdk.reply.AppFotaPackRsp;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OtaPushHelper {

    private static OtaPushHelper instance;

    /**
     * Lazily creates the one shared helper; the second null check inside the class lock keeps two
     * first callers from each creating an instance.
     */
    public static OtaPushHelper getInstance() {
        if (instance == null) {
            synchronized (OtaPushHelper.class) {
                if (instance == null) {
                    instance = new OtaPushHelper();
                }
            }
        }
        return instance;
    }

    private String filePath;
    /**
     * Length of the open file in bytes, set in startPush; the worker's range checks and the
     * type-52 end clamp compare against it.
     */
    private long fileSize;
    private String currentVersion;
    private String newVersion;
    /**
     * Open read handle for the current push; every stop path closes it and sets it to null, and
     * the worker treats null as the push being over.
     */
    private RandomAccessFile file;

    /**
     * True from startPush until a finish, failure or cancel path clears it; startPush refuses a
     * new push while it is set.
     */
    private boolean running = false;
    /**
     * Set only by cancel and cleared only by startPush; finishWithState turns it into
     * defaultErrorCode, and the finish callbacks stay silent while it is set.
     */
    boolean interrupted = false; //被中断，包含用户中断
    /**
     * Receives progress, errors and onDone; SendAckCallback and SendResultCallback read it too,
     * hence package access.
     */
    FileCallback callback;

    /**
     * Finish codes handed to SendFinishLoop by sendFinish; 0 reports success.
     */
    private int successCode = 0;
    private int defaultErrorCode = 1;  //本地错误等状态也下发此值
    private int failCode = 255;        //本地校验失败等状态也下发此值

    /**
     * One-thread pool running the chunk worker; null or shut down means no live worker, which is
     * how the type-52 handler chooses between parking a range and starting a loop, and how the
     * worker notices cancel.
     */
    private ExecutorService executor;

    /**
     * Range currently being sent; an endOffset of 0 means read to the end of the file.
     */
    private long startOffset = -1;
    private long endOffset = -1;
    /**
     * Range the device requested while a worker was live; -1 means none. The worker swaps it in at
     * the top of its next pass and leaves its write retries as soon as one appears.
     */
    private long pendingStart = -1;
    private long pendingEnd = -1;

    /**
     * Set to the file CRC in sendStartCommand; responses with another uid are ignored, and
     * SendFinishLoop puts it into the finish command.
     */
    long sessionId;

    /**
     * Ends the push and tells the device the outcome: clears running, shuts the worker's pool,
     * removes the response ids 50 and 52 registered in sendStartCommand, then runs a
     * SendFinishLoop on a new one-thread pool so the retries happen off the calling thread.
     */
    @SuppressLint("HandlerLeak")
    private void sendFinish(int finish) {
        running = false;
        SdkLogger.info("OtaPushHelper", "sendFinish:" + finish);

        // When called from the worker itself this does not stop the current run; shutdown refuses
        // new tasks only, and the worker's own break ends it.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }

        BluetoothLeOperation bluetoothLeOperation = BluetoothLeOperation.getInstance();
        if (bluetoothLeOperation == null) {
            return;
        }
        bluetoothLeOperation.removeResponse(50);
        bluetoothLeOperation.removeResponse(52);

        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-sendFinish-pool-%d").build();
        final ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), threadFactory, new ThreadPoolExecutor.AbortPolicy());
        executorService.execute(new SendFinishLoop(this, executorService, finish));
    }

    /**
     * Starts a worker that sends bytes s to e of the open file, with e of 0 meaning to the end of
     * the file. Called from the type-52 handler when no worker is live.
     */
    private void startLoop(long s, long e) {
        // A push cancelled before this range arrived is closed and reported here. Execution still
        // continues, and the new worker returns at its null-file check unless the range check
        // rejects first.
        if (running && interrupted) {
            running = false;
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                }
                file = null;
            }
            finishWithState();
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            }
        }

        startOffset = s;
        endOffset = e;
        // One thread with a one-slot queue; only this single task is ever submitted to it.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-ble-fota-push-loops-pool-%d").build();
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), threadFactory, new ThreadPoolExecutor.AbortPolicy());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With fileSize 1000, (1000, 0) and (200, 100) are rejected, while (200, 0) sends
                // from 200 to the end of the file.
                if (startOffset >= fileSize || endOffset < 0 || (endOffset < startOffset && endOffset != 0)) { //入参检验
                    SdkLogger.warn("OtaPushHelper", "start >= fileSize || end < 0 || (end < start && end != 0)");
                    sendFinish(failCode);

                    // 关闭文件，置空file对象
                    if (file != null) {
                        try {
                            file.close();
                        } catch (Exception ignore) {
                        }
                        file = null;
                    }

                    if (callback != null) {
                        callback.onResult(OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                    }
                    return;
                }

                // The file is null once cancel or a failure path closed it; nothing is sent then.
                if (file == null) {
                    return;
                }

                // Offset 0 is not sought; the read starts at the current pointer, which is 0 for
                // the newly opened file.
                if (startOffset != 0) {
                    try {
                        file.seek(startOffset);
                    } catch (Exception e) {
                        SdkLogger.error("OtaPushHelper", e);
                        sendFinish(defaultErrorCode);

                        // 关闭文件，置空file对象
                        if (file != null) {
                            try {
                                file.close();
                            } catch (IOException ignore) {
                            }
                            file = null;
                        }

                        if (callback != null) {
                            callback.onResult(OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
                        }
                        return;
                    }
                }

                // Each packet carries at most 80 data bytes.
                byte[] buffer = new byte[80];
                BluetoothLeOperation bluetoothLeOperation = BluetoothLeOperation.getInstance();
                if (bluetoothLeOperation == null) {
                    return;
                }
                int n;
                // 重试超过20次的累计次数，整个推送过程中保留
                int count = 0;
                // Each pass sends one chunk; the loop ends only through a break on completion,
                // failure, cancel or disconnect.
                while (true) {
                    // The worker stops once cancel() or sendFinish has shut down or cleared the
                    // executor, or the link drops. User interruption is reported on this path, and
                    // so is a dropped link when nothing else had ended the push.
                    if (executor == null || executor.isShutdown() || file == null || !bluetoothLeOperation.isConnected()) {
                        running = false;
                        if (interrupted) {
                            finishWithState();
                            if (callback != null) {
                                callback.onResult(OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
                            }
                        } else if (!bluetoothLeOperation.isConnected() && executor != null && !executor.isShutdown() && callback != null) {
                            callback.onResult(OtaPushError.OTA_PUSH_ERROR_BT_DISCONNECT);
                        }
                        break;
                    }
                    long filePointer;
                    try {
                        // 切换到设备新请求的区间
                        if (pendingStart >= 0 && pendingEnd >= 0) {
                            // Both pending values are reset to -1 so the parked range is applied
                            // once.
                            startOffset = pendingStart;
                            endOffset = pendingEnd;
                            pendingStart = -1;
                            pendingEnd = -1;
                            // Rejected as at the start of the loop.
                            if (startOffset >= fileSize || (endOffset < startOffset && endOffset != 0)) {
                                SdkLogger.warn("OtaPushHelper", "start >= fileSize || (end < start && end != 0)");
                                sendFinish(failCode);
                                if (callback != null) {
                                    callback.onResult(OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                                }
                                break;
                            }
                            // Unlike at the start of startLoop, offset 0 is sought here as well,
                            // because the pointer has already moved.
                            file.seek(startOffset);
                        }
                        // The position before the read is the offset written into the packet
                        // header.
                        filePointer = file.getFilePointer();
                        n = file.read(buffer);
                    } catch (Exception e) {
                        SdkLogger.error("OtaPushHelper", e);
                        cancel();
                        sendFinish(defaultErrorCode); //发送一个用户取消
                        if (callback != null) {
                            callback.onResult(OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
                        }
                        break;
                    }
                    if (n >= 0) {
                        SdkLogger.error("OtaPushHelper", "filePointer:" + filePointer);

                        byte[] readLen;
                        int len;
                        // Trims the last chunk so nothing past endOffset is sent: pointer 960, n
                        // 80 and end 1000 give len 40.
                        if (endOffset > 0 && n + filePointer > endOffset) {
                            len = (int) (endOffset - filePointer);
                        } else {
                            len = n;
                        }
                        readLen = new byte[len];
                        System.arraycopy(buffer, 0, readLen, 0, len);

                        // Packet layout: the value 3 through toBytes1, the chunk's file offset
                        // through toBytes4, the length through toBytes1, then the data.
                        byte[] sendData = HexMd5Utils.concat(TntBleCommUtils.getInstance().toBytes1(3), TntBleCommUtils.getInstance().toBytes4(filePointer), TntBleCommUtils.getInstance().toBytes1(len), readLen);

                        if (callback != null) {
                            // Progress is the offset before this chunk as a percentage of
                            // endOffset, or of fileSize when the range is open: offset 500 with
                            // end 1000 gives 50.0.
                            callback.onProgress(endOffset != 0 ? (double) filePointer / endOffset * 100 : (double) filePointer / fileSize * 100);
                        }

                        int reTry = 0;
                        boolean added = false;

                        // A false result retries the same packet after a growing wait, until it
                        // succeeds or one of the breaks below fires.
                        while (!bluetoothLeOperation.writeCharacteristic(sendData)) {
                            // A newly parked range drops this chunk; the next pass seeks to the
                            // new start.
                            if (pendingStart >= 0 && pendingEnd >= 0) {
                                break;
                            }

                            if (!bluetoothLeOperation.isConnected()) {
                                sendFinish(defaultErrorCode); //发送一个用户取消
                                if (callback != null) {
                                    callback.onResult(OtaPushError.OTA_PUSH_ERROR_BT_DISCONNECT);
                                }
                                break;
                            }

                            // The 41st failed write of one chunk ends the push with
                            // defaultErrorCode.
                            if (++reTry > 40) {
                                SdkLogger.warn("OtaPushHelper", "more reTry:" + reTry + ",reTryMore20Count:" + count + ",pointer:" + filePointer);
                                sendFinish(defaultErrorCode);
                                if (callback != null) {
                                    callback.onResult(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_FAIL);
                                }
                                break;
                            }

                            SdkLogger.warn("OtaPushHelper", "reTrying:" + reTry + ",reTryMore20Count:" + count + ",pointer:" + filePointer);
                            // Waits on a private monitor that nothing else notifies, so wait
                            // returns after the timeout. It grows by 5 ms per retry plus 10 ms per
                            // chunk that has needed 20 retries: retry 3 with count 2 waits 35 ms.
                            Object lock = new Object();
                            synchronized (lock) {
                                lock.notify();
                                long timeout = reTry * 5L + count * 10L;
                                try {
                                    lock.wait(timeout);
                                } catch (InterruptedException x) {
                                    SdkLogger.error("OtaPushHelper", x, "reTrying:" + reTry + ",reTryMore20Count:" + count + ",pointer:" + filePointer);
                                }
                                lock.notify();
                            }

                            // Stops retrying once a new range is parked, the pool was shut or
                            // cleared by cancel or sendFinish, or the file was closed.
                            if ((pendingStart >= 0 && pendingEnd >= 0) || executor == null || executor.isShutdown() || file == null) {
                                break;
                            } else {
                                // count rises at most once per chunk, on its 20th retry, and lasts
                                // for the rest of this worker's run.
                                if (reTry >= 20 && !added) {
                                    count++;
                                    added = true;
                                }
                            }
                        }

                        // This chunk reached or crossed the requested end, so the range is done,
                        // unless the push ended meanwhile (a failed write, a cancel or the device's
                        // error cleared the executor).
                        if (executor != null && endOffset > 0 && n + filePointer >= endOffset) {
                            if (callback != null) {
                                callback.onProgress(100);
                            }
                            // finishWithState sends success, or defaultErrorCode if cancel came in
                            // meanwhile; for example, end 1000 is reached by the chunk at 960 even
                            // though only 40 of its 80 bytes were sent.
                            finishWithState();
                            break;
                        }
                        // Once any chunk has needed 20 retries, each later chunk is followed by a
                        // pause of count times 10 ms; done is always 0 here.
                        if (count > 0) {
                            int done = 0;
                            Object lock = new Object();
                            synchronized (lock) {
                                lock.notify();
                                long timeout = done * 5L + count * 10L;
                                try {
                                    lock.wait(timeout);
                                } catch (InterruptedException x) {
                                    SdkLogger.error("OtaPushHelper", x, "reTrying:" + done + ",reTryMore20Count:" + count + ",pointer:" + filePointer);
                                }
                                lock.notify();
                            }
                        }
                    } else {
                        // A read of -1 means end of file: progress is set to 100 and the push
                        // finishes.
                        if (callback != null) {
                            callback.onProgress(100);
                        }
                        finishWithState();
                        break;
                    }
                }

                // 关闭文件，置空file对象
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException ignore) {
                    }
                    file = null;
                }
                // The pool is released and executor nulled, so later checks see no live worker.
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
                executor = null;
            }
        });
    }

    /**
     * Maps a nonzero device status from a type-50 response or a finish reply to an error: 2 to 8
     * have specific errors, any other value, 1 included, falls back to DEVICE_UPGRADE_FAIL.
     * SendResultCallback calls it too, hence package access.
     */
    final void reportError(int status) {
        OtaPushError error = OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL;
        switch (status) {
            case 2:
                error = OtaPushError.OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH;
                break;
            case 3:
                error = OtaPushError.OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL;
                break;
            case 4:
                error = OtaPushError.OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE;
                break;
            case 5:
                error = OtaPushError.OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT;
                break;
            case 6:
                error = OtaPushError.OTA_PUSH_ERROR_DEVICE_U_DISK_MODE;
                break;
            case 7:
                error = OtaPushError.OTA_PUSH_ERROR_DEVICE_RECORDING;
                break;
            case 8:
                error = OtaPushError.OTA_PUSH_ERROR_DEVICE_SPACE_LOW;
                break;
        }

        if (callback != null) {
            callback.onResult(error);
        }
    }

    /**
     * Computes the file CRC, uses it as the session id, and sends SetDeviceInfoCmd with versions,
     * size and CRC while registering for responses 50 and 52. No data moves until the device
     * answers with a type-52 range.
     */
    private void sendStartCommand() {
        BluetoothLeOperation bluetoothLeOperation = BluetoothLeOperation.getInstance();
        if (bluetoothLeOperation == null) {
            return;
        }
        int crc = FileCrcUtils.fileCrc(filePath);
        // The int CRC is widened to the long session id, so uid comparisons below use the same
        // value.
        sessionId = crc;
        boolean sended = bluetoothLeOperation.sendData(new int[]{50, 52},
                new SetDeviceInfoCmd(sessionId, currentVersion, newVersion, fileSize, crc).pack(), new ByteCallback() {
                    @Override
                    public void onResult(byte[] value, int status) {
                        // A nonzero send status ends the push before any data is sent.
                        if (status != 0) {
                            running = false;
                            if (file != null) {
                                try {
                                    file.close();
                                } catch (IOException ignore) {
                                }
                                file = null;
                            }
                            if (callback != null) {
                                callback.onResult(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                            }
                        }
                    }
                }, new PacketCallback() {
                    @Override
                    public void onPacket(byte[] value) {
                        // Only packets whose first byte is 1 are handled; the command id is read
                        // as a 16-bit value at offset 1.
                        if (TntBleCommUtils.getInstance().readInt8(value, 0) != 1) {
                            return;
                        }
                        int cmd = TntBleCommUtils.getInstance().readInt16(value, 1);
                        switch (cmd) {
                            case 50:
                                AppFotaPushRsp rsp;
                                try {
                                    rsp = new AppFotaPushRsp(value);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                if (rsp.getUid() != sessionId) {
                                    return;
                                }

                                int status = rsp.getStatus();
                                // Any nonzero status aborts: the file is closed and the pool shut
                                // so the worker leaves its loop; this path itself calls no
                                // sendFinish.
                                if (status != 0) {
                                    running = false;
                                    if (file != null) {
                                        try {
                                            file.close();
                                        } catch (IOException ignore) {
                                        }
                                        file = null;
                                    }
                                    if (executor != null && !executor.isShutdown()) {
                                        executor.shutdown();
                                    }
                                    executor = null;
                                    reportError(status);
                                }
                                break;
                            case 52:
                                AppFotaPackRsp packRsp;
                                try {
                                    packRsp = new AppFotaPackRsp(value);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                if (packRsp.getUid() != sessionId) {
                                    return;
                                }
                                long start = packRsp.getStart();
                                long end = packRsp.getEnd();
                                // An end past the file becomes 0, meaning to the end of the file:
                                // with fileSize 1000, (500, 1200) becomes (500, 0).
                                if (end > fileSize) {
                                    end = 0;
                                }

                                // A live worker with an open file takes the range over at its next
                                // pass; otherwise a new worker starts at this range.
                                if (executor != null && !executor.isShutdown() && file != null) {
                                    pendingStart = start;
                                    pendingEnd = end;
                                } else {
                                    startLoop(start, end);
                                }
                                break;
                        }
                    }
                });
        // The start command could not be sent, so the push ends before the device takes part.
        if (!sended) {
            running = false;
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                }
            }
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
            executor = null;
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
            }
        }
    }

    /**
     * Sends successCode, or defaultErrorCode once cancel has been called.
     */
    private void finishWithState() {
        sendFinish(interrupted ? defaultErrorCode : successCode);
    }

    /**
     * Checks and opens the file, stores versions and callback, then sends the start command. Each
     * failure clears running, closes the file and reports one error to the callback passed in.
     */
    public void startPush(String filePath, String currentVersion, String newVersion, FileCallback callback) {

        // A second push during a running one is rejected without touching the current one.
        if (isRunning()) {
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_RESTART);
            }
            return;
        }

        running = true;
        // Cleared here so a cancel from an earlier push does not carry over.
        interrupted = false;

        File file = new File(filePath);
        if (!file.exists()) {
            running = false;
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_FILE_NOT_EXISTS);
            }
            return;
        }

        try {
            this.file = new RandomAccessFile(file, "r");
            fileSize = this.file.length();
        } catch (IOException e) {
            SdkLogger.error("OtaPushHelper", e);
            running = false;
            if (this.file != null) {
                try {
                    this.file.close();
                } catch (IOException ignore) {
                }
                this.file = null;
            }
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            }
            return;
        }

        // An empty file is rejected, since no range could pass the worker's check that start is
        // below fileSize.
        if (fileSize <= 0) {
            running = false;
            if (this.file != null) {
                try {
                    this.file.close();
                } catch (IOException ignore) {
                }
                this.file = null;
            }
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            }
            return;
        }

        this.filePath = filePath;
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        this.callback = callback;

        // interrupted was cleared above, so this catches a cancel made while the file was being
        // opened.
        if (interrupted) {
            running = false;
            if (this.file != null) {
                try {
                    this.file.close();
                } catch (IOException ignore) {
                }
                this.file = null;
            }
            if (callback != null) {
                callback.onResult(OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            }
            return;
        }
        sendStartCommand();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Marks the push as interrupted. With no live worker it ends things here by clearing running
     * and closing the file; otherwise it only shuts the pool, and the worker sees this on its next
     * check, sends the finish code and reports USER_INTERRUPT.
     */
    public void cancel() {
        interrupted = true;
        if (executor == null || executor.isShutdown()) {
            running = false;
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                }
                file = null;
            }
        } else {
            executor.shutdown();
        }
        // Nulling executor in both branches makes the worker's executor == null check fire.
        executor = null;
    }
}
