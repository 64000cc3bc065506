/*
 * Parses the reply of type 29 into a session id at offset 3 and a crc value read with readInt16 at
 * offset 7; both show only through toString because the class has no getters.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SyncFileTailRsp extends BaseRsp {

    private long sessionId;
    private int crc;

    public SyncFileTailRsp(byte[] reply) throws Exception {
        super(reply);
        sessionId = TntBleCommUtils.getInstance().readInt32(reply, 3);
        crc = TntBleCommUtils.getInstance().readInt16(reply, 7);
    }

    @Override public int getType() {
        return 29;
    }

    @Override public String toString() {
        return String.format(Locale.getDefault(), "SyncFileTailRsp{" +
                "sessionId=%d" +
                ", crc=%d" +
                '}', sessionId, crc);
    }
}
