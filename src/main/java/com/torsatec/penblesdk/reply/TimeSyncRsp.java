/*
 * Parses the reply of type 4 into a timestamp at offset 3, a timezone byte at offset 7 and, for
 * replies of at least 9 bytes, a hasStatistics flag that is set only when byte 8 equals 1.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class TimeSyncRsp extends BaseRsp {

    private long timestamp;
    private int timezone;
    private boolean hasStatistics;

    public TimeSyncRsp(byte[] reply) throws Exception {
        super(reply);
        timestamp = TntBleCommUtils.getInstance().readInt32(reply, 3);
        timezone = TntBleCommUtils.getInstance().readInt8(reply, 7);
        if (reply.length >= 9) {
            hasStatistics = TntBleCommUtils.getInstance().readInt8(reply, 8) == 1;
        }
    }

    @Override public int getType() {
        return 4;
    }

    /**
     * Only hasStatistics has a getter; timestamp and timezone appear only in toString.
     */
    public boolean isHasStatistics() {
        return hasStatistics;
    }

    @Override public String toString() {
        return "TimeSyncRsp{" +
                "stamp=" + timestamp +
                ", timezone=" + timezone +
                ", hasStatistics=" + hasStatistics +
                '}';
    }
}
