package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetSsnRsp extends BaseRsp {

    private String ssn;
    private String versionName;

    public GetSsnRsp(byte[] reply) throws Exception {
        super(reply);
        int offset = Math.min(59, reply.length);
        // The SSN ends at the first NUL within bytes 3..58; without one it takes all of them (or up
        // to the end of a shorter reply).
        for (int i = 3; i < offset; i++) {
            if (reply[i] == 0x00) {
                offset = i;
                break;
            }
        }
        ssn = new String(reply, 3, offset - 3);
        // The version follows the SSN field only when the reply holds its 4 bytes; otherwise
        // versionName stays null.
        if (reply.length >= 63) {
            versionName = new String(reply, 59, 1);
            versionName += String.format(Locale.getDefault(), "%04d", TntBleCommUtils.getInstance().readInt24(reply, 60));
        }
    }

    @Override public int getType() {
        return 2;
    }

    public String getSsn() {
        return ssn;
    }

    @Override public String toString() {
        return String.format("GetSsnRsp{" +
                "ssn='%s'" +
                ", versionName='%s'" +
                '}', ssn, versionName);
    }
}
