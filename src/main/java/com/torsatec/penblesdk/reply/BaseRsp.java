/*
 * Shared base of the reply parsers; construction fails unless the reply's type field matches
 * getType().
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public abstract class BaseRsp {

    public String name;

    public BaseRsp(byte[] reply) throws Exception {
        this.name = this.getClass().getSimpleName();
        // getType runs here before any subclass field is set, so it must return a constant; byte 0
        // is not checked.
        if (TntBleCommUtils.getInstance().readInt16(reply, 1) != getType()) {
            throw new Exception(this.name + " Mismatch");
        }
    }

    public abstract int getType();

}
