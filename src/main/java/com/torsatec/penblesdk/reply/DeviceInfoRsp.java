/*
 * Parses the reply of type 1: status, portVersion and timezone are always read, while flags, mode
 * and supportWifi come from trailing bytes that shorter replies omit, in which case those fields
 * keep their declared defaults.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class DeviceInfoRsp extends BaseRsp {

    private int status;
    private int portVersion;
    private int timezone;
    /**
     * These defaults hold whenever the reply ends before the matching byte.
     */
    private int flags = 0;
    private int mode = 1;
    private boolean supportWifi = false;

    public DeviceInfoRsp(byte[] reply) throws Exception {
        super(reply);
        status = TntBleCommUtils.getInstance().readInt8(reply, 3);
        // portVersion takes offsets 4 and 5, which puts timezone at 6.
        portVersion = TntBleCommUtils.getInstance().readInt16(reply, 4);
        timezone = TntBleCommUtils.getInstance().readInt8(reply, 6);
        // Each nested length check allows one more optional byte to be read: 8 bytes give flags, 9
        // add mode and 10 add supportWifi.
        if (reply.length >= 8) {
            flags = TntBleCommUtils.getInstance().readInt8(reply, 7);
            if (reply.length >= 9) {
                // mode is narrowed to two values: a byte of 1 gives 1, and any other value gives
                // 2.
                mode = (TntBleCommUtils.getInstance().readInt8(reply, 8) == 1 ? 1 : 2);
                if (reply.length >= 10) {
                    supportWifi = TntBleCommUtils.getInstance().readInt8(reply, 9) == 1;
                }
            }
        }
    }

    @Override public int getType() {
        return 1;
    }

    public int getStatus() {
        return status;
    }

    public int getPortVersion() {
        return portVersion;
    }

    public int getTimezone() {
        return timezone;
    }

    public int getFlags() {
        return flags;
    }

    public int getMode() {
        return mode;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    /**
     * flags and mode are not part of this text.
     */
    @Override public String toString() {
        return String.format(name + "{" +
                "status=%d" +
                ", portVersion=%d" +
                ", timezone=%d" +
                ", supportWifi=%s" +
                "}", status, portVersion, timezone, supportWifi);
    }
}
