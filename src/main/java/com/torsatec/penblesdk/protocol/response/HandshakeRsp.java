/*
 * Response of package type 1 whose status comes from the JSON "status" key. It stays 0 when the
 * key or the whole JSON is missing.
 */
package com.torsatec.penblesdk.protocol.response;

public class HandshakeRsp extends BaseRspPkg {
    private int status;

    public HandshakeRsp(byte[] bytes) throws Exception {
        super(bytes);
        if (json != null){
            if (json.has("status")) status = json.getInt("status");
        }
    }

    @Override
    public int getPkgType() {
        return 1;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "HandshakeRsp{" +
                "status=" + status +
                "} " + super.toString();
    }
}
