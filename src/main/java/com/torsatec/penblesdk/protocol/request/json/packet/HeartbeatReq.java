package com.torsatec.penblesdk.protocol.request.json.packet;

import org.b.c_2;

/**
 * Type 3 travels only in the header. The body is an empty JSON object.
 */
public class HeartbeatReq extends JsonPacket {
    public HeartbeatReq(){

    }

    @Override
    public int getType() {
        return 0x03;
    }

    @Override
    public c_2 toJson() {
        c_2 pkgRet = new c_2();
        return pkgRet;
    }
}
