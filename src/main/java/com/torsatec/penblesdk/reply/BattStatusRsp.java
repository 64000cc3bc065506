/*
 * Parses the reply of type 9 into a charging flag from byte 3 and a battery level from byte 4.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class BattStatusRsp extends BaseRsp {

    private boolean charging;
    private int level;

    public BattStatusRsp(byte[] reply) throws Exception {
        super(reply);
        // Only the value 1 counts as charging; any other value reads as not charging.
        charging = TntBleCommUtils.getInstance().readInt8(reply, 3) == 1;
        level = TntBleCommUtils.getInstance().readInt8(reply, 4);
    }

    @Override public int getType() {
        return 9;
    }

    public boolean isCharging() {
        return charging;
    }

    public int getLevel() {
        return level;
    }

    @Override public String toString() {
        return "BattStatusRsp{" +
                "charging=" + charging +
                ", level=" + level +
                "} ";
    }
}
