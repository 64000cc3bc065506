/*
 * Type-1 request with command 0x14 that carries one mode value. pack() adds the value as a single
 * byte from toBytes1 after the 3-byte header. If the header is empty, pack() returns it alone.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetModeCmd extends BaseCmd {
    private int value;

    public SetModeCmd(int value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x14;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if (bHead.length > 0) {
            byte[] b1 = TntBleCommUtils.getInstance().toBytes1(this.value);
            return concat(bHead, b1);
        } else{
            return bHead;
        }
    }
}
