package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * The payload is the token, then the start second, then the next flag as an int (1 or 0).
 */
public class SetAlarmCmd extends BaseCmd{
    private long token;
    private long startSec;
    /**
     * This initializer is always overwritten by the constructor.
     */
    private boolean next = false;
    public SetAlarmCmd(long token, long startSec, boolean next){
        this.token = token;
        this.startSec = startSec;
        this.next = next;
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
            // The order token, startSec, flag is fixed by the payload layout.
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(this.token);
            byte[] b2 = TntBleCommUtils.getInstance().toBytes4(this.startSec);
            int ires = next ? 1 : 0;
            byte[] b3 = TntBleCommUtils.getInstance().toBytes1(ires);
            return concat(bHead, b1, b2, b3);
        }else{
            return bHead;
        }
    }
}
