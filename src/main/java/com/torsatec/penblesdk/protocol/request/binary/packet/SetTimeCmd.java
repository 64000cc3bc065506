/*
 * Type-1 request with command 0x33 that carries a time and a zone given by the caller. pack() adds
 * the time from toBytes4, then the zone from toBytes1, after the 3-byte header. An empty header is
 * returned alone.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetTimeCmd extends BaseCmd {
    private long time;
    private int zone;

    public SetTimeCmd(long time, int zone) {
        this.time = time;
        this.zone = zone;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x33;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if(bHead.length > 0){
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(time);
            byte[] b2= TntBleCommUtils.getInstance().toBytes1(zone);
            return concat(bHead, b1, b2);
        }else{
            return bHead;
        }
    }
}
