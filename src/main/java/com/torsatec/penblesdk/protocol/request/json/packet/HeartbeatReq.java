/*
 * JSON request of type 0x03 whose body is empty, so pack() sends the header plus "{}".
 */
package com.torsatec.penblesdk.protocol.request.json.packet;

import org.json.JSONObject;

public class HeartbeatReq extends JsonPacket {
    public HeartbeatReq(){

    }

    @Override
    public int getType() {
        return 0x03;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
