/*
 * Parses the reply of type 10, which holds a single status byte at offset 3 that is shown only
 * through toString.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class StatusRsp extends BaseRsp {

    private int status;

    public StatusRsp(byte[] reply) throws Exception {
        super(reply);
        status = TntBleCommUtils.getInstance().readInt8(reply, 3);
    }

    @Override public int getType() {
        return 10;
    }

    @Override public String toString() {
        // name is the runtime class's simple name, set by BaseRsp.
        return String.format(name + "{" +
                "status=%d" +
                "}", status);
    }
}
