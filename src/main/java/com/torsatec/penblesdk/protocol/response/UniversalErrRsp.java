package com.torsatec.penblesdk.protocol.response;

public class UniversalErrRsp extends BaseRspPkg {
    private int cmd;
    private int status;

    public UniversalErrRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.i("cmd"))    cmd = (json.d("cmd"));
            if (json.i("status")) status = (json.d("status"));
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
