/*
 * Type-1 request with command 0x05 that turns a switch on or off. pack() maps enabled to 1 or 0
 * and adds it as one byte from toBytes1 after the header. An empty header is returned alone.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetSwitchCmd extends BaseCmd {
    private boolean enabled;

    public SetSwitchCmd(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x05;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if(bHead.length > 0){
            int pen_switch = enabled ? 1 : 0;
            byte[] b1 = TntBleCommUtils.getInstance().toBytes1(pen_switch);
            return concat(bHead, b1);
        }else{
            return bHead;
        }
    }
}
