package com.torsatec.penblesdk.protocol.request.binary.packet;

/**
 * Header-only request, command 0x1e. It has no payload.
 */
public class RebootCmd extends BaseCmd {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x1e;
    }
}
