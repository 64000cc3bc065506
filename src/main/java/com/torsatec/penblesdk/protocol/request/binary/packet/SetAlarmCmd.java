package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * The payload is the start, then the end, then the enabled flag as an int (1 or 0).
 */
public class SetAlarmCmd extends BaseCmd{
    private long start;
    private long end;
    /**
     * This initializer is always overwritten by the constructor.
     */
    private boolean enabled = false;
    public SetAlarmCmd(long start, long end, boolean enabled){
        this.start = start;
        this.end = end;
        this.enabled = enabled;
    }
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x1a;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if(bHead.length > 0){
            // The order start, end, flag is fixed by the payload layout.
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(this.start);
            byte[] b2 = TntBleCommUtils.getInstance().toBytes4(this.end);
            int ires = enabled ? 1 : 0;
            byte[] b3 = TntBleCommUtils.getInstance().toBytes1(ires);
            return concat(bHead, b1, b2, b3);
        }else{
            return bHead;
        }
    }
}
