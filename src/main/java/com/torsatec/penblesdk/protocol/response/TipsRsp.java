/*
 * Package type 5 response with one integer read from the JSON "tips" key. It stays 0 when the key
 * or the JSON is missing.
 */
package com.torsatec.penblesdk.protocol.response;

public class TipsRsp extends BaseRspPkg {
    private int tips;

    public TipsRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.has("tips")) {
                tips = json.getInt("tips");
            }
        }
    }

    @Override
    public int getPkgType() {
        return 5;
    }

    @Override
    public String toString() {
        return "TipsRsp{" +
                "tips=" + tips +
                "} " + super.toString();
    }
}
