/*
 * Package type 4 response holding a status integer from the JSON "status" key. The value is 0 when
 * the key or the JSON is missing.
 */
package com.torsatec.penblesdk.protocol.response;

public class WifiCloseRsp extends BaseRspPkg {
    private int status;

    public WifiCloseRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.has("status")) status = (json.getInt("status"));
        }
    }

    @Override
    public int getPkgType() {
        return 4;
    }

    @Override
    public String toString() {
        return "WifiCloseRsp{" +
                "status=" + status +
                "} " + super.toString();
    }
}
