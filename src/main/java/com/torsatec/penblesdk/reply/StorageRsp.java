/*
 * Parses the reply of type 6 into free and total values read with readInt64 at offsets 3 and 11,
 * plus an optional duration at offset 19.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class StorageRsp extends BaseRsp {

    private long free;
    private long total;
    private long duration;

    public StorageRsp(byte[] reply) throws Exception {
        super(reply);
        free = TntBleCommUtils.getInstance().readInt64(reply, 3);
        total = TntBleCommUtils.getInstance().readInt64(reply, 11);
        // duration is read only when the reply reaches 27 bytes (19 + 8); otherwise it stays 0.
        if (reply.length >= 27) {
            duration = TntBleCommUtils.getInstance().readInt64(reply, 19);
        }
    }

    @Override public int getType() {
        return 6;
    }

    public long getFree() {
        return free;
    }

    @Override public String toString() {
        return "StorageRsp{" +
                "free=" + free +
                ", total=" + total +
                ", duration=" + duration +
                '}';
    }
}
