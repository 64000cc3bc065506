/*
 * Keeps one shared assembly state for a session list that the device sends in several packets.
 * reset records the current time in seconds and the protocol version, and drops any earlier
 * result. appendPacket then accepts only packets whose 32-bit field at offset 3 equals that time.
 * It builds a GetRecSessionsRsp from the first such packet and passes every accepted packet to
 * parseSessions. isComplete reports when the parsed sessions reach the total the response
 * declares.
 */
package com.torsatec.penblesdk.utils;

import com.torsatec.penblesdk.protocol.response.GetFileListRsp;
import com.torsatec.penblesdk.reply.GetRecSessionsRsp;

/**
 * 类描述：设备上传数据包组装工具
 **/
public class PacketSession {
    private static PacketSession instance;

    private long timestamp;
    private GetRecSessionsRsp assembler;
    private GetFileListRsp fileListRsp;
    private int protocolVersion;

    private PacketSession() {
    }

    public static PacketSession getInstance() {
        if (instance == null) {
            synchronized (PacketSession.class) {
                if (instance == null) {
                    instance = new PacketSession();
                }
            }
        }
        return instance;
    }

    public void reset(final long timestamp, int protocolVersion) {

        // The stored time comes from the clock here, in whole seconds, not from the argument;
        // incoming packets are matched against it.
        this.timestamp = System.currentTimeMillis() / 1000L;
        this.assembler = null;
        this.fileListRsp = null;
        this.protocolVersion = protocolVersion;
    }

    public void appendPacket(byte[] packet) throws Exception {
        // Packets tagged with any other time are dropped without error.
        if (TntBleCommUtils.getInstance().readInt32(packet, 3) == getTimestamp()) {
            if (assembler == null) {
                assembler = new GetRecSessionsRsp(packet);
            }

            this.assembler.parseSessions(packet, protocolVersion);
        }
    }

    public boolean isComplete() {
        return assembler != null && assembler.getTotal() == assembler.getSessions().size();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public GetRecSessionsRsp getAssembler() {
        return assembler;
    }

}
