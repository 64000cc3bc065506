/*
 * Carries no payload: a reply of type 21 is accepted once BaseRsp has checked its type field.
 */
package com.torsatec.penblesdk.reply;

public class RecordPauseRsp extends BaseRsp {

    public RecordPauseRsp(byte[] reply) throws Exception {
        super(reply);
    }

    @Override public int getType() {
        return 21;
    }

    @Override public String toString() {
        return "RecordPauseRsp{" +
                '}';
    }
}
