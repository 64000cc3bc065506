/*
 * An outgoing message that bundles its payload, target handles, an optional listener and an ack
 * flag, and is stamped with the time it was built.
 */
package com.torsatec.penblesdk.core.model;

import com.torsatec.penblesdk.wifi.ByteArrayListener;

public class Packet {

    private byte[] payload;
    private int[] handles;
    private ByteArrayListener callback;
    private long timestamp;
    private boolean ackRequired;

    public Packet(byte[] msg) {
        // Payload-only form: handles {-1}, ack required, no listener.
        this(new int[] {-1}, msg, true, null);
    }

    public Packet(int[] handles, byte[] msg, boolean ackRequired, ByteArrayListener callback) {
        this.handles = handles;
        this.callback = callback;
        this.payload = msg;
        this.timestamp = System.currentTimeMillis();
        this.ackRequired = ackRequired;
    }

    public boolean needsAck() {
        return ackRequired;
    }

    public int[] getHandles() {
        return handles;
    }

    public ByteArrayListener getCallback() {
        return callback;
    }

    public boolean isTimedOut() {
        // Measured from construction, not from sending; 1000 ms after new Packet(...) it counts as
        // timed out.
        return System.currentTimeMillis() - timestamp >= 1000L;
    }

    public byte[] getPayload() {
        return payload;
    }
}
