/*
 * Parses replies of type 61, whose layout depends on the value at offset 3. A zero value marks a
 * reply that carries only a reason byte, while a nonzero date introduces a chunk of data with its
 * total, index and length. Callers can check getDate() or getReason() to tell which form they
 * hold.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Arrays;

public class SyncStatFileRsp extends BaseRsp {
    private int date;
    private int total;
    private int index;
    private int dataLength;
    private byte[] datas;
    private int reason;

    public SyncStatFileRsp(byte[] data) throws Exception {
        super(data);
        date = 0;
        // reason stays -1 for a data reply, while a reason reply leaves total, index and
        // dataLength at 0 and datas null.
        reason = -1;
        // If reading the date throws NumberFormatException, the exception is logged and date stays
        // 0, so the reply is handled as the reason form.
        try {
            date = (int) TntBleCommUtils.getInstance().readInt32(data, 3);
        } catch (NumberFormatException e) {
            SdkLogger.warn(name, e);
        }
        if (date == 0) {
            reason = TntBleCommUtils.getInstance().readInt8(data, 7);
        } else {
            total = TntBleCommUtils.getInstance().readInt8(data, 7);
            index = TntBleCommUtils.getInstance().readInt8(data, 8);
            dataLength = TntBleCommUtils.getInstance().readInt8(data, 9);
            // datas is sized from the length byte at offset 9 and filled from offset 10, so a
            // length of 5 copies bytes 10 to 14.
            datas = new byte[dataLength];
            // If the reply is shorter than 10 + dataLength, arraycopy throws before copying
            // anything; the error is only logged and datas stays zero-filled.
            try {
                System.arraycopy(data, 10, datas, 0, dataLength);
            } catch (Exception e) {
                SdkLogger.error(name, e);
            }
        }
    }

    public int getDate() {
        return date;
    }

    @Override public int getType() {
        return 61;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getDatas() {
        return datas;
    }

    public int getReason() {
        return reason;
    }

    @Override public String toString() {
        return "SyncStatFileRsp{" +
                "date=" + date +
                ", total=" + total +
                ", index=" + index +
                ", dataLength=" + dataLength +
                ", datas=" + Arrays.toString(datas) +
                ", reason=" + reason +
                '}';
    }
}
