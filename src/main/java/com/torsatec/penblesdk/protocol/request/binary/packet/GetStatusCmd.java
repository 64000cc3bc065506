/*
 * Header-only request with type 1 and command 0x15, packed as the 3-byte header.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

public class GetStatusCmd extends BaseCmd {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x15;
    }
}
