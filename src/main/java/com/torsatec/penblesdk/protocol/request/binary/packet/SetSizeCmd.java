/*
 * Type-1 request with command 0x3d that carries a size. pack() adds the int as bytes from toBytes4
 * after the 3-byte header. If the header is empty, nothing is added.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetSizeCmd extends BaseCmd{
    private int size;
    public SetSizeCmd(int size){
        this.size = size;
    }
    @Override
    public int getType() {
        return 1;
    }
    @Override
    public int getCommand() {
        return 0x3d;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if(bHead.length > 0){
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(this.size);
            return concat(bHead, b1);
        }else{
            return bHead;
        }
    }
}
