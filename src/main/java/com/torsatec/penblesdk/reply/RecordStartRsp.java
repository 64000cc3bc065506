/*
 * Parses the reply of type 20 into a session id, a start position and a status byte at offset 11,
 * and adjusts start before exposing it.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class RecordStartRsp extends BaseRsp {

    private long sessionId;
    private long start;
    private long status;

    public RecordStartRsp(byte[] reply) throws Exception {
        super(reply);
        sessionId = TntBleCommUtils.getInstance().readInt32(reply, 3);
        start = TntBleCommUtils.getInstance().readInt32(reply, 7);
        status = TntBleCommUtils.getInstance().readInt8(reply, 11);

        // start is rounded down to a multiple of 80, so 8170 becomes 8160.
        if (start % 80 != 0) {
            start -= start % 80;
        }

        // A rounded start of 8000 or less is reset to 0; 8079 rounds to 8000 and then becomes 0.
        if (start <= 8000) {
            start = 0;
        }
    }

    @Override public int getType() {
        return 20;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getStart() {
        return start;
    }

    public long getStatus() {
        return status;
    }

    @Override public String toString() {
        return String.format(Locale.getDefault(), "RecordStartRsp{" +
                "sessionId=%d" +
                ", start=%d" +
                ", status=%d" +
                '}', sessionId, start, status);
    }
}
