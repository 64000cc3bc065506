/*
 * Parses the reply of type 51 into a uid read with readInt32 at offset 3 and, when the reply runs
 * past 7 bytes, a status byte at offset 7.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class AppFotaPackFinishRsp extends BaseRsp {

    private long uid;
    private int status;

    public AppFotaPackFinishRsp(byte[] reply) throws Exception {
        super(reply);
        uid = TntBleCommUtils.getInstance().readInt32(reply, 3);
        // A reply of 7 bytes or fewer leaves status at 0.
        if (reply.length > 7) {
            status = TntBleCommUtils.getInstance().readInt8(reply, 7);
        }
    }

    @Override public int getType() {
        return 51;
    }

    public long getUid() {
        return uid;
    }

    public int getStatus() {
        return status;
    }

    /**
     * status is not part of this text.
     */
    @Override public String toString() {
        return "AppFotaPackFinishRsp{" +
                "uid=" + uid +
                '}';
    }
}
