/*
 * Describes one queued GATT operation. It holds the operation type, the service and characteristic
 * UUIDs and two reply callbacks, and through the second constructor a byte value and reply codes.
 * setSentTime records the moment of sending, and isTimedOut measures a one-second window from that
 * moment.
 */
package com.torsatec.penblesdk.core.model;

import com.torsatec.penblesdk.ble.agent.ByteCallback;
import com.torsatec.penblesdk.ble.agent.PacketCallback;

import java.util.UUID;

public class Request {
    private RequestType type;
    private UUID serviceUuid;
    private UUID characteristicUuid;

    private ByteCallback callback;
    private PacketCallback packetCallback;

    /**
     * Stays 0 until setSentTime is called, so isTimedOut reports true before the first send.
     */
    private long lastSentTime;

    private int[] replyCodes;
    private byte[] data;
    private boolean notify = false;

    /**
     * The notify flag is kept; replyCodes and data stay null with this constructor.
     */
    public Request(RequestType type, UUID service, UUID characteristic, boolean notify,
                   ByteCallback callback, PacketCallback packetCallback) {
        this.type = type;
        this.callback = callback;
        this.packetCallback = packetCallback;
        this.serviceUuid = service;
        this.characteristicUuid = characteristic;
        this.notify = notify;
    }

    /**
     * Carries reply codes and a value to write; notify stays false.
     */
    public Request(RequestType type, int[] replyCodes, UUID service, UUID characteristic, byte[] value,
                   ByteCallback callback, PacketCallback packetCallback) {
        this.type = type;
        this.replyCodes = replyCodes;
        this.callback = callback;
        this.packetCallback = packetCallback;
        this.serviceUuid = service;
        this.characteristicUuid = characteristic;
        this.data = value;
    }

    public RequestType getType() {
        return type;
    }

    public void setSentTime(long timestamp) {
        this.lastSentTime = timestamp;
    }

    public int[] getReplyCodes() {
        return replyCodes;
    }

    public ByteCallback getCallback() {
        return callback;
    }

    public PacketCallback getPacketCallback() {
        return packetCallback;
    }

    public boolean isTimedOut() {
        // With a send stamped at 5000 ms, this turns true at 6000 ms and stays true. Calling
        // setSentTime again restarts the window.
        return System.currentTimeMillis() - lastSentTime >= 1000L;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isNotify() {
        return notify;
    }

    /**
     * The four GATT operations a request can stand for; the type is set only by the constructors,
     * since there is no setter.
     */
    public enum RequestType {
        CharacteristicWrite,
        CharacteristicRead,
        DescriptorWrite,
        DescriptorRead
    }
}
