/*
 * Header-only request with type 1 and command 9, packed as BaseCmd's 3-byte header.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

public class QueryInfoCmd extends BaseCmd {
    public QueryInfoCmd(){

    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 9;
    }
}
