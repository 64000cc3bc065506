/*
 * Parses the reply of type 52 into a uid at offset 3, a start value at offset 7 and an optional
 * end value at offset 11, each read with readInt32 after BaseRsp has confirmed the type.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class AppFotaPackRsp extends BaseRsp {

    private long uid;
    private long start;
    private long end;

    public AppFotaPackRsp(byte[] reply) throws Exception {
        super(reply);
        uid = TntBleCommUtils.getInstance().readInt32(reply, 3);
        start = TntBleCommUtils.getInstance().readInt32(reply, 7);
        // Only a reply longer than 11 bytes carries end; otherwise getEnd returns 0.
        if (reply.length > 11) {
            end = TntBleCommUtils.getInstance().readInt32(reply, 11);
        }
    }

    @Override public int getType() {
        return 52;
    }

    public long getUid() {
        return uid;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override public String toString() {
        return "AppFotaPackRsp{" +
                "uid=" + uid +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
