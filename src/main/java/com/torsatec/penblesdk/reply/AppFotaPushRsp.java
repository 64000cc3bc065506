/*
 * Parses the reply of type 50, whose status field width depends on the reply length: a short reply
 * holds a 16-bit status, while a longer one holds an 8-bit status that may be followed by a
 * version.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class AppFotaPushRsp extends BaseRsp {

    private long uid;
    private int status;
    private String versionName = "";

    public AppFotaPushRsp(byte[] reply) throws Exception {
        super(reply);
        uid = TntBleCommUtils.getInstance().readInt32(reply, 3);
        // Under 10 bytes the status is read with readInt16 at offset 7; from 10 bytes up, only the
        // byte at offset 7 is read.
        if (reply.length < 10) {
            status = TntBleCommUtils.getInstance().readInt16(reply, 7);
        } else {
            status = TntBleCommUtils.getInstance().readInt8(reply, 7);
            if (reply.length >= 13) {
                // versionName is one character from byte 9 followed by the value at offset 10
                // padded to four digits, so a 'V' and 12 give "V0012"; below 13 bytes it stays
                // empty.
                versionName = new String(reply, 9, 1);
                versionName += String.format(Locale.getDefault(), "%04d", TntBleCommUtils.getInstance().readInt24(reply, 10));
            }
        }
    }

    @Override public int getType() {
        return 50;
    }

    public long getUid() {
        return uid;
    }

    public int getStatus() {
        return status;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override public String toString() {
        return "AppFotaPushRsp{" +
                "uid=" + uid +
                ", status=" + status +
                ", versionName='" + versionName + '\'' +
                '}';
    }
}
