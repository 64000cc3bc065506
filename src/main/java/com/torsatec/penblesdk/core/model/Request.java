package com.torsatec.penblesdk.core.model;

import com.torsatec.penblesdk.ble.agent.ByteCallback;
import com.torsatec.penblesdk.ble.agent.PacketCallback;

import java.util.UUID;

/**
 * One queued GATT operation on a service characteristic, with the callbacks that receive its bytes
 * and its status.
 */
public class Request {
    private RequestType type;
    private UUID serviceUuid;
    private UUID characteristicUuid;

    private ByteCallback target;
    private PacketCallback status;

    private long lastSentTime;

    private int[] handles;
    private byte[] data;
    private boolean withResponse = false;

    /**
     * The notify flag is stored as withResponse; handles and data stay null with this constructor.
     */
    public Request(RequestType type, UUID service, UUID characteristic, boolean notify,
                   ByteCallback target, PacketCallback status) {
        this.type = type;
        this.target = target;
        this.status = status;
        this.serviceUuid = service;
        this.characteristicUuid = characteristic;
        this.withResponse = notify;
    }

    /**
     * Carries handles and a value to write; withResponse stays false.
     */
    public Request(RequestType type, int[] handles, UUID service, UUID characteristic, byte[] value,
                   ByteCallback target, PacketCallback status) {
        this.type = type;
        this.handles = handles;
        this.target = target;
        this.status = status;
        this.serviceUuid = service;
        this.characteristicUuid = characteristic;
        this.data = value;
    }

    public RequestType getType() {
        return type;
    }

    /**
     * Must be called when the request goes out, because isTimedOut measures from this time.
     */
    public void setSentTime(long timestamp) {
        this.lastSentTime = timestamp;
    }

    public int[] getHandles() {
        return handles;
    }

    public ByteCallback getTarget() {
        return target;
    }

    public PacketCallback getStatus() {
        return status;
    }

    /**
     * One second after the last send counts as timed out. If setSentTime was never called,
     * lastSentTime is 0 and this is always true.
     */
    public boolean isTimedOut() {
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

    public boolean isWithResponse() {
        return withResponse;
    }

    public enum RequestType {
        CharacteristicWrite,
        CharacteristicRead,
        DescriptorWrite,
        DescriptorRead
    }
}
