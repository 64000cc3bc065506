/*
 * Package type 0 error response that takes the cmd and status integers from JSON. Each key is
 * checked on its own, so one can be set while the other stays 0.
 */
package com.torsatec.penblesdk.protocol.response;

public class UniversalErrRsp extends BaseRspPkg {
    private int cmd;
    private int status;

    public UniversalErrRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.has("cmd"))    cmd = (json.getInt("cmd"));
            if (json.has("status")) status = (json.getInt("status"));
        }
    }

    @Override
    public int getPkgType() {
        return 0;
    }

    @Override
    public String toString() {
        return "UniversalErrRsp{" +
                "cmd=" + cmd +
                "status=" + status +
                "} " + super.toString();
    }
}
