/*
 * Type-1 request with command 4 that sends the phone's clock. pack() adds the time from toBytes4,
 * then the whole-hour zone from toBytes1, after the 3-byte header.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.TimeZone;

public class SyncTimeCmd extends BaseCmd {
    /**
     * Whole seconds since the epoch. The value is taken once when the object is built, not when
     * pack() runs.
     */
    private long time = System.currentTimeMillis() / 1000;
    // 标准时间的时区偏移（整小时）
    private int zone = TimeZone.getDefault().getRawOffset() / 3600000;

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 4;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if(bHead.length > 0){
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(time);
            byte[] b2 = TntBleCommUtils.getInstance().toBytes1(zone);
            return concat(bHead, b1, b2);
        }else{
            return bHead;
        }
    }
}
