package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Three longs are sent in constructor order: first, second, third. Swapping the arguments swaps
 * them on the wire.
 */
public class SetRgbCmd extends BaseCmd {
    private long first;
    private long second;
    private long third;

    public SetRgbCmd(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x1c;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if (bHead.length > 0) {
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(this.first);
            byte[] b2 = TntBleCommUtils.getInstance().toBytes4(this.second);
            byte[] b3 = TntBleCommUtils.getInstance().toBytes4(this.third);
            return concat(bHead, b1, b2, b3);
        } else{
            return bHead;
        }
    }
}
