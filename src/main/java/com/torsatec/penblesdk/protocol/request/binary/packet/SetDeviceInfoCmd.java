package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * The payload is the time, the code and the serial (each split into a first character and a
 * number), then the value and the mode.
 */
public class SetDeviceInfoCmd extends BaseCmd {
    private long time;
    private String code;
    private String serial;
    private long value;
    private int mode;

    public SetDeviceInfoCmd(long time, String code, String serial, long value, int mode) {
        this.time = time;
        this.code = code;
        this.serial = serial;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 0x32;
    }

    @Override
    public byte[] pack() {
        byte[] bHead = packHead();
        if (bHead.length <= 0) {
            return bHead;
        }

        byte[] b1 = TntBleCommUtils.getInstance().toBytes4(time);
        byte[] b2, b3, b4, b5, b6, b8;
        int itmp;
        // Code or serial fields that are null, shorter than two characters or not one character
        // and digits are each sent as a single zero byte.
        b2 = b3 = b4 = b5 = b6 = b8 = new byte[]{0};
        // 首字符按原样发送，其余部分按数字编码
        if (this.code != null && this.code.length() > 1 && this.code.substring(1).matches("\\d{1,9}")) {
            String ms = this.code.substring(0, 1);
            b2 = ms.getBytes();
            String ms1 = this.code.substring(1);
            itmp = Integer.valueOf(ms1);
            b3 = TntBleCommUtils.getInstance().toBytes3(itmp);
        }

        if (this.serial != null && this.serial.length() > 1 && this.serial.substring(1).matches("\\d{1,9}")) {
            String ms = this.serial.substring(0, 1);
            b4 = ms.getBytes();
            String ms1 = this.serial.substring(1);
            itmp = Integer.valueOf(ms1);
            b5 = TntBleCommUtils.getInstance().toBytes3(itmp);
        }

        b6 = TntBleCommUtils.getInstance().toBytes4(this.value);
        b8 = TntBleCommUtils.getInstance().toBytes2(this.mode);

        return concat(bHead, b1, b2, b3, b4, b5, b6, b8);
    }
}
