/*
 * Holds no fields: constructing it only checks that the reply's type field is 30 and throws
 * otherwise.
 */
package com.torsatec.penblesdk.reply;

public class SyncRecFileStopRsp extends BaseRsp {

    public SyncRecFileStopRsp(byte[] reply) throws Exception {
        super(reply);
    }

    @Override public int getType() {
        return 30;
    }

    @Override public String toString() {
        return "SyncRecFileStopRsp{" +
                '}';
    }
}
