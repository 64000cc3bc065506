/*
 * Parses the reply of type 28 into the session id at offset 3 and a status byte at offset 7; both
 * are always read, so the reply must reach offset 7.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SyncFileHeadRsp extends BaseRsp {

    private long sessionId;
    private int status;

    public SyncFileHeadRsp(byte[] reply) throws Exception {
        super(reply);
        sessionId = TntBleCommUtils.getInstance().readInt32(reply, 3);
        status = TntBleCommUtils.getInstance().readInt8(reply, 7);
    }

    @Override public int getType() {
        return 28;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    @Override public String toString() {
        return String.format(Locale.getDefault(), "SyncFileHeadRsp{" +
                "sessionId=%d" +
                ", status=%d" +
                '}', sessionId, status);
    }
}
