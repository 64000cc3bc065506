/*
 * Hosts a WebSocket server on port 8081 and exchanges binary packets with the client that
 * connected last. Outgoing packets enter requestQueue through enqueue. loopTask, running on the
 * executor, sends them one by one while that client is open and keeps those with a callback in
 * pendingRequests. Each incoming binary frame goes to dispatch, which reads its command value. The
 * frame then goes either to the callback of a matching pending packet or, parsed into a response
 * class, to the ServerCallback. start must run before packets can flow, and destroy stops the
 * loop, empties both queues and stops the server.
 */
package com.torsatec.penblesdk.wifi;

import com.torsatec.penblesdk.core.model.Packet;
import com.torsatec.penblesdk.protocol.response.HeartbeatPingRsp;
import com.torsatec.penblesdk.protocol.response.SayHelloRsp;
import com.torsatec.penblesdk.protocol.response.TipsRsp;
import com.torsatec.penblesdk.protocol.response.UniversalErrRsp;
import com.torsatec.penblesdk.protocol.response.WifiCloseRsp;
import com.torsatec.penblesdk.utils.BleScanParser;
import com.torsatec.penblesdk.utils.ExecutorUtils;
import com.torsatec.penblesdk.utils.HexMd5Utils;
import com.torsatec.penblesdk.utils.SdkLogger;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * WebSocket控制类
 */

class WebSocketOperation {
    /**
     * Set in onOpen, nulled on close, on error and in stopServer; isConnected reads it to gate
     * sending.
     */
    private WebSocket clientSocket;
    /**
     * Non-null from start until stopServer. start destroys an existing server before making a new
     * one.
     */
    private WebSocketServer server;

    /**
     * Set only inside sendRequest and cleared before it returns. It stays set only when the send
     * throws, and the loop then waits for isTimedOut before taking the next packet.
     */
    private volatile Packet currentRequest;

    /**
     * Outgoing packets in enqueue order, taken one at a time by loopTask and emptied only by
     * destroy.
     */
    private LinkedBlockingQueue<Packet> requestQueue = new LinkedBlockingQueue<>();
    /**
     * Added to by the loop thread (sendRequest) and taken from by the socket thread (dispatch),
     * always under this object's lock.
     */
    private LinkedList<Packet> pendingRequests = new LinkedList<>();

    /**
     * Runs loopTask. destroy shuts it down and nulls it, which is the only way loopTask leaves its
     * loop.
     */
    private ExecutorService executor;

    /**
     * Receives connection events and unsolicited packets. dispatch calls it through
     * ExecutorUtils.executeOnce with a fixed key per packet kind.
     */
    private ServerCallback listener;

    /**
     * Polls about every 30 ms. While a client is open and packets are queued, it sends the head of
     * the queue when nothing is in flight. A successful send skips the sleep, so a backlog drains
     * without the 30 ms pause between packets.
     */
    private Runnable loopTask = new Runnable() {

        @Override
        public void run() {
            while (true) {
                try {
                    if (executor != null && !executor.isShutdown()) {
                        //已连接
                        if (isConnected() && !requestQueue.isEmpty()) {
                            if (currentRequest == null) {
                                Packet temp = requestQueue.take();
                                //发送成功
                                if(sendRequest(temp)) continue;
                            } else {
                                // Reached only after sendRequest threw once it had set
                                // currentRequest. The timeout frees the slot so the queue can move
                                // on.
                                if (currentRequest.isTimedOut()) {
                                    currentRequest = null;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                    Thread.sleep(30);
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep or take, is logged and the
                    // loop keeps running. Only the executor check ends it.
                    SdkLogger.error(TAG, e);
                }
            }
        }
    };

    /**
     * Events delivered to the owner: connection open, server closed or failed, typed unsolicited
     * packets, and any other frame that matched no pending request.
     */
    interface ServerCallback {
        /**
         * 收到客户端Socket数据
         * 正常Socket数据 请使用 dispatch 处理
         * 非正常socket数据 请放在下面方法内处理
         */
        void onOtherMessage(byte[] bytes);

        void onConnected();

        void onTips(TipsRsp rsp);

        void onUniversalErr(UniversalErrRsp rsp);

        void onHeartbeatPing(HeartbeatPingRsp rsp);

        void onWifiClose(WifiCloseRsp rsp);

        void onSayHello(SayHelloRsp rsp);

        /**
         * Called when the client closes and on any server error other than a busy port.
         */
        void onServerClosed();

        /**
         * Called only when the error text reports that the address is already in use.
         */
        void onServerError();
    }

    /**
     * Creates and starts the server, then a new executor running loopTask. A second call tears
     * down the previous server, executor and queues first through destroy.
     */
    void start() {
        logInfo("---server create start---");
        // Port 8081 takes one server: one still running from an earlier join is stopped first.
        if (server != null) destroy();
        // The second argument is WebSocketServer's decoder thread count, not a limit on the number
        // of clients.
        server = new WebSocketServer(new InetSocketAddress(8081), 1) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                logInfo("new client wifiConnected:" + conn.getRemoteSocketAddress().getHostString());
                // A new connection replaces the stored one. The earlier socket is not closed here.
                clientSocket = conn;
                if (listener != null) listener.onConnected();
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                logWarn("client socket close " + conn.getRemoteSocketAddress().getHostString()
                        + " code:" + code + " reason:" + reason + " remote:" + remote);
                // With this null, isConnected turns false and loopTask stops sending. Queued and
                // pending packets stay until destroy.
                clientSocket = null;

                if (listener != null) listener.onServerClosed();
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                // Text frames are only logged. Only binary frames reach dispatch.
                logVerbose("new String Message " + conn.getRemoteSocketAddress().getHostString() + " :" + message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                super.onMessage(conn, message);
                // array() hands over the buffer's backing array rather than a copy. dispatch and
                // every callback receive that same array.
                byte[] bytes = message.array();
                byte[] data = bytes;
                // 日志
                if(SdkLogger.enabled && SdkLogger.minLevel <= 3)
                    logVerbose("new bytes Message " + conn.getRemoteSocketAddress().getHostString() + " :" + HexMd5Utils.bytesToHex(data));

                // Runs on the server's socket thread and takes this object's lock for the whole
                // routing step.
                dispatch(data);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                // conn can be null here, so the host falls back to an empty string instead of
                // dereferencing it.
                String host = conn != null ? conn.getRemoteSocketAddress().getHostString() : "";
                String exStr = ex.getLocalizedMessage();
                logError("server Error " + host + " Exception:" + exStr);

                // A busy port is recognised only by the exception's message text and goes to
                // onServerError. Any other error closes the client and reports onServerClosed.
                if (exStr != null && exStr.contains("Address already in use")) {
                    logWarn("webSocketServer Address already in use");
                    if (listener != null) listener.onServerError();
                } else {
                    if (clientSocket != null) clientSocket.close();
                    clientSocket = null;
                    if (listener != null) listener.onServerClosed();
                }
            }

            @Override
            public void onStart() {
                logInfo("server create success:" + server.getAddress().toString());
            }
        };
        // Lets the port be bound again while an earlier socket on it is still closing, so a quick
        // restart through start does not fail to bind.
        server.setReuseAddr(true);
        // Starts the server on its own thread and returns at once. The bind result shows up later
        // in onStart or onError.
        server.start();

        executor = ExecutorUtils.createExecutor("wifi-loops");
        executor.execute(loopTask);
    }

    /**
     * Can be called before any client connects, since packets wait here until isConnected is true.
     * Client disconnects do not drop them.
     */
    void enqueue(Packet packet) {
        requestQueue.add(packet);
    }

    void setListener(ServerCallback listener) {
        this.listener = listener;
    }

    /**
     * True only while a server exists and the stored client's ready state is OPEN. A client that
     * is connecting or closing counts as not connected.
     */
    boolean isConnected() {
        if (server != null && clientSocket != null) {
            return clientSocket.getReadyState() == ReadyState.OPEN;
        } else {
            return false;
        }
    }

    /**
     * Shuts the executor down first so loopTask exits at its next check. It then drops queued and
     * pending packets and finally closes the client and stops the server. shutdown does not
     * interrupt, so the loop may finish its current pass.
     */
    void destroy() {
        logWarn("---destroy---");
        if (executor != null && !executor.isShutdown()) executor.shutdown();
        executor = null;

        requestQueue.clear();
        // Takes the same lock that sendRequest and dispatch hold while they touch pendingRequests.
        synchronized (this) {
            pendingRequests.clear();
        }

        stopServer();
    }

    //Private:

    private void logVerbose(String msg){
        SdkLogger.debug(TAG, msg);
    }

    private void logInfo(String msg) {
        SdkLogger.info(TAG, msg);
    }

    private void logWarn(String msg){
        SdkLogger.warn(TAG, msg);
    }

    private void logError(String msg) {
        SdkLogger.error(TAG, msg);
    }

    /**
     * 发送socket数据
     */
    private synchronized boolean sendRequest(Packet packet) {
        if (isConnected() && packet != null) {
            currentRequest = packet;
            SdkLogger.info(TAG, HexMd5Utils.bytesToHex(currentRequest.getPayload()) + "-checkRequest-" + Arrays.toString(currentRequest.getHandles()));
            byte[] data = currentRequest.getPayload();
            clientSocket.send(data);

            // A packet without a callback is sent and forgotten. One with a callback waits in
            // pendingRequests until dispatch matches a reply.
            if (currentRequest.getCallback() != null) {
                pendingRequests.add(currentRequest);
            }
            currentRequest = null;
            return true;
        } else {
            return false;
        }
    }

    // 对应回调
    private Packet findPending(int cmd) {
        Packet ret = null;

        if (pendingRequests.size() > 0) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                if (containsCode(pendingRequests.get(i).getHandles(), cmd)) {
                    if (ret == null) {
                        ret = pendingRequests.get(i);
                    } else {
                        // 重复的回调请求移除
                        pendingRequests.remove(i);
                    }
                }

            }
        }
        return ret;
    }

    /**
     * 数据分发回调
     *
     * @param bytes socket返回数据
     */
    private synchronized void dispatch(byte[] bytes) {
        // 指令
        int value = BleScanParser.readIntAt4(bytes);

        // A non-null result means the frame answers a request that was sent earlier.
        Packet packet = findPending(value);             // 是否主动发送数据

        if (packet != null) {                       // 回调一定回调  一次有效的回调应该是一对一的 特殊情况除外
            // Commands 100, 101, 11, 12 and 13 keep their request pending, so later frames with
            // the same command reach the same callback. Any other command removes the request
            // after this single reply.
            switch (value) {
                case 100:
                case 101:
                case 11:
                case 12:
                case 13:
                    break;
                default:
                    pendingRequests.remove(packet);
                    break;
            }

            ByteArrayListener callback = packet.getCallback();
            // Packets that need an ack get their callback through executeOnce under the
            // clientResponse key. Others are called inline, on the socket thread and with the lock
            // still held.
            if (packet.needsAck()) {                    // 回复
                ExecutorUtils.executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessage(bytes);
                    }
                }, Package_clientResponse);
            } else {
                callback.onMessage(bytes);
            }
        } else {
            // 客户端主动发送给上位机
            switch (value) {
                // Each unsolicited case builds its response class, whose type check must match the
                // command. A short frame or type mismatch is logged and the frame is dropped.
                // Invalid JSON still parses, with the fields left at their defaults.
                case 2: { // 获取token
                    logInfo("--- client SayHello ---");
                    final SayHelloRsp sayHello;
                    try {
                        sayHello = new SayHelloRsp(bytes);
                    } catch (Exception e) {
                        logError("clientSayHello pkg Error:" + e.getLocalizedMessage());
                        return;
                    }
                    if (listener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSayHello(sayHello);
                            }
                        }, Package_clientSayHello);
                    }
                    break;
                }
                // Heartbeat frames carry the battery level, voltage and charging values for
                // onHeartbeatPing.
                case 3: {    // 心跳
                    logInfo("--- client Heartbeat Ping ---");
                    final HeartbeatPingRsp heartbeat;
                    try {
                        heartbeat = new HeartbeatPingRsp(bytes);
                    } catch (Exception e) {
                        logError("heartbeatPing pkg Error:" + e.getLocalizedMessage());
                        return;
                    }
                    if (listener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onHeartbeatPing(heartbeat);
                            }
                        }, Package_clientHeartbeatPing);
                    }
                    break;
                }
                // Wi-Fi close frames parse into WifiCloseRsp and go to onWifiClose.
                case 4: {    // 关闭Wifi
                    logInfo("--- client Wifi Close ---");
                    final WifiCloseRsp wifiClose;
                    try {
                        wifiClose = new WifiCloseRsp(bytes);
                    } catch (Exception e) {
                        logError("WifiCloseRsp pkg Error:" + e.getLocalizedMessage());
                        return;
                    }
                    if (listener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onWifiClose(wifiClose);
                            }
                        }, Package_clientWifiClosing);
                    }
                    break;
                }
                case 5: {
                    logInfo("--- client Tips ---");
                    final TipsRsp tips;
                    try {
                        tips = new TipsRsp(bytes);
                    } catch (Exception e) {
                        logError("clientTips pkg Error:" + e.getLocalizedMessage());
                        return;
                    }
                    if (listener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTips(tips);
                            }
                        }, Package_clientTips);
                    }
                    break;
                }
                // Error frames parse into UniversalErrRsp, with cmd and status, for
                // onUniversalErr.
                case 0: {
                    logInfo("--- client UniversalErr ---");
                    final UniversalErrRsp universalErr;
                    try {
                        universalErr = new UniversalErrRsp(bytes);
                    } catch (Exception e) {
                        logError("clientUniversalErr pkg Error:" + e.getLocalizedMessage());
                        return;
                    }
                    if (listener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUniversalErr(universalErr);
                            }
                        }, Package_clientUniversalErr);
                    }
                    break;
                }
                // A frame with any other command and no pending request goes unparsed to
                // onOtherMessage.
                default: {
                    if (listener != null) {
                        ExecutorUtils.executeOnce(new Runnable() {
                            @Override
                            public void run() {
                                listener.onOtherMessage(bytes);
                            }
                        }, Package_socketOtherMessage);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Closes the client, then waits up to 1000 ms for the server to stop. server is nulled even
     * when that wait is interrupted, so a later start builds a fresh server.
     */
    private void stopServer() {
        logInfo("---server stop---");
        if (clientSocket != null) clientSocket.close();
        clientSocket = null;
        if (server != null) {
            try {
                server.stop(1000);
            } catch (InterruptedException ex) {
                logError("stopServer Error:" + ex.getLocalizedMessage());
            }
        }
        server = null;
    }

    // 取Request数组中是否包含了rspCmd
    private boolean containsCode(int[] handles, int cmd) {
        for (int code : handles) {
            if (code == cmd) return true;
        }
        return false;
    }

    // 上位机主动发送
    private static final String Package_clientTips = "clientTips";
    private static final String Package_clientWifiClosing = "clientWifiClosing";
    private static final String Package_clientSayHello = "clientSayHello";
    private static final String Package_clientHeartbeatPing = "clientHeartbeatPing";
    private static final String Package_clientUniversalErr = "clientUniversalErr";
    private static final String Package_socketOtherMessage = "socketOtherMessage";
    /**
     * 上位机Response
     */
    private static final String Package_clientResponse = "clientResponse";

    private static final String TAG = "WebSocketOperation";
}
