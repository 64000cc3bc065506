// Stand-in for the pen's Wi-Fi side: the WebSocket client that connects to the phone's server
// (127.0.0.1:8081) and speaks the pen's part in binary frames (u24 total length, u8 version,
// u16 type, u16 body length, JSON body, little-endian): SayHello with the MD5 of the customer
// key, the handshake answered with status 0 (accepted), heartbeat pings, tips and the Wi-Fi
// close. Every frame the phone sends is kept as "type body" in received.
package com.torsatec.penblesdk.stubs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WifiPen extends WebSocketClient {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private WifiPen() {
        super(URI.create("ws://127.0.0.1:8081/"));
    }

    /** Connects once the phone's server is up (retrying until timeoutMs). */
    public static WifiPen connect(long timeoutMs) throws InterruptedException {
        WifiPen pen = new WifiPen();
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        boolean open = pen.connectBlocking();
        while (!open && System.nanoTime() < end) {
            Thread.sleep(50);
            open = pen.reconnectBlocking();
        }
        if (!open) throw new IllegalStateException("no WebSocket server on 127.0.0.1:8081");
        return pen;
    }

    public void sayHello(String customerKey) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(customerKey.getBytes(StandardCharsets.UTF_8));
        send(2, "{\"token\":\"" + String.format("%032x", new BigInteger(1, md5)) + "\"}");
    }

    public void ping(int volume, int voltage, boolean charging) {
        send(3, "{\"volume\":" + volume + ",\"voltage\":" + voltage + ",\"charging\":" + (charging ? 1 : 0) + "}");
    }

    public void tips(int tips) {
        send(5, "{\"tips\":" + tips + "}");
    }

    public void wifiClose(int status) {
        send(4, "{\"status\":" + status + "}");
    }

    private void send(int type, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        int total = 8 + body.length;
        ByteBuffer frame = ByteBuffer.allocate(total);
        frame.put((byte) total).put((byte) (total >> 8)).put((byte) (total >> 16)).put((byte) 1);
        frame.put((byte) type).put((byte) (type >> 8)).put((byte) body.length).put((byte) (body.length >> 8));
        send(frame.put(body).array());
    }

    @Override
    public void onMessage(ByteBuffer frame) {
        byte[] b = new byte[frame.remaining()];
        frame.get(b);
        int type = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
        int length = (b[6] & 0xFF) | (b[7] & 0xFF) << 8;
        received.add(type + " " + new String(b, 8, length, StandardCharsets.UTF_8));
        if (type == 1) send(1, "{\"status\":0}");
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
