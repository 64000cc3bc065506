/*
 * Builds the type-1 request with command 0x1c. pack() turns each of the three longs into bytes
 * with toBytes4 and adds them after the 3-byte header. If toBytes4 gives four bytes each, the
 * result is 15 bytes. If the header is empty, pack() returns it alone.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Three longs are sent in constructor order: session id, start offset, end offset. Swapping
 * the arguments swaps them on the wire.
 */
public class SetRgbCmd extends BaseCmd {
    /**
     * These values are stored as given and are not range-checked before toBytes4.
     */
    private long sessionId;
    private long startOffset;
    private long endOffset;

    public SetRgbCmd(long sessionId, long startOffset, long endOffset) {
        this.sessionId = sessionId;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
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
            byte[] b1 = TntBleCommUtils.getInstance().toBytes4(this.sessionId);
            byte[] b2 = TntBleCommUtils.getInstance().toBytes4(this.startOffset);
            byte[] b3 = TntBleCommUtils.getInstance().toBytes4(this.endOffset);
            return concat(bHead, b1, b2, b3);
        } else{
            return bHead;
        }
    }
}
