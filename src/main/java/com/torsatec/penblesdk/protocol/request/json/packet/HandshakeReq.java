/*
 * JSON request of type 0x01. The constructor pads the token with '0' to at least 16 characters. It
 * also stores the current time as int seconds. toJson() puts the two values under "token" and
 * "stamp".
 */
package com.torsatec.penblesdk.protocol.request.json.packet;

import com.torsatec.penblesdk.utils.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeReq extends JsonPacket {
    private String token;
    private int stamp;
    public HandshakeReq(String token){
        if(token.length() < 16){
            StringBuilder builder = new StringBuilder();
            for(int i=0; i<16 - token.length(); i++){
                builder.append('0');
            }
            token += builder.toString();
        }
        this.token = token;
        stamp = (int)(System.currentTimeMillis() / 1000);
    }

    @Override
    public int getType() {
        return 0x01;
    }

    @Override
    public JSONObject toJson() {
        JSONObject pkgRet = new JSONObject();
        try {
            pkgRet.put("token", this.token);
            pkgRet.put("stamp", this.stamp);
        } catch (JSONException e) {
            SdkLogger.error(this.tag, e, "HandshakeReq.getPkgJson");
        }
        return pkgRet;
    }
}
