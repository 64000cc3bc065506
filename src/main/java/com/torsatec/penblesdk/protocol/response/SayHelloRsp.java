/*
 * Package type 2 response that carries a token string from the JSON "token" key. The token stays
 * null when the key or the JSON is missing.
 */
package com.torsatec.penblesdk.protocol.response;

public class SayHelloRsp extends BaseRspPkg {
    private String token;

    public SayHelloRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.has("token")) token = json.getString("token");
        }
    }

    @Override
    public int getPkgType() {
        return 2;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "SayHelloRsp{" +
                "token='" + token + '\'' +
                "} " + super.toString();
    }
}
