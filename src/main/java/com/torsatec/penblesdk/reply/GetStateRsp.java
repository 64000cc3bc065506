/*
 * Parses the reply of type 3 into a 32-bit state value and three flags, each of which is true only
 * when its byte equals 1.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetStateRsp extends BaseRsp {

    private long state;
    private boolean privacyEnable;
    private boolean keyState;
    private boolean usbState;

    public GetStateRsp(byte[] reply) throws Exception {
        super(reply);
        state = TntBleCommUtils.getInstance().readInt32(reply, 3);
        privacyEnable = TntBleCommUtils.getInstance().readInt8(reply, 7) == 1;
        // keyState needs at least 9 bytes and usbState needs at least 10; when absent, they remain
        // false.
        if (reply.length >= 9) {
            keyState = TntBleCommUtils.getInstance().readInt8(reply, 8) == 1;
            if (reply.length >= 10) {
                usbState = TntBleCommUtils.getInstance().readInt8(reply, 9) == 1;
            }
        }
    }

    @Override public int getType() {
        return 3;
    }

    /**
     * Only usbState has a getter; state, privacyEnable and keyState show only through toString.
     */
    public boolean isUsbState() {
        return usbState;
    }

    @Override public String toString() {
        return String.format(Locale.getDefault(), "GetStateRsp{" +
                "state=%d" +
                ", privacyEnable=%s" +
                ", keyState=%s" +
                ", usbState=%s" +
                '}', state, privacyEnable, keyState, usbState);
    }
}
