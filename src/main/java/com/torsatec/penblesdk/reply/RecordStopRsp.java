/*
 * Parses the reply of type 23 into a session id and a reason, plus an optional file-exists flag
 * and file size from longer replies. It has no getters, so these values are seen only through
 * toString.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordStopRsp extends BaseRsp {

    private long sessionId;
    private int reason;
    private boolean fileExist;
    private long fileSize;

    public RecordStopRsp(byte[] reply) throws Exception {
        super(reply);
        sessionId = TntBleCommUtils.getInstance().readInt32(reply, 3);
        reason = TntBleCommUtils.getInstance().readInt8(reply, 7);
        // fileExist needs 9 bytes and fileSize needs 13; when missing, they stay false and 0.
        if (reply.length >= 9) {
            fileExist = TntBleCommUtils.getInstance().readInt8(reply, 8) == 1;
            if (reply.length >= 13) {
                fileSize = TntBleCommUtils.getInstance().readInt32(reply, 9);
            }
        }
    }

    @Override public int getType() {
        return 23;
    }

    @Override public String toString() {
        return "RecordStopRsp{" +
                "sessionId=" + sessionId +
                ", reason=" + reason +
                ", fileExist=" + fileExist +
                ", fileSize=" + fileSize +
                '}';
    }
}
