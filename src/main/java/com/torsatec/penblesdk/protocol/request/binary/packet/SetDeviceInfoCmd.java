package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * The payload is the session id, the current and the new version (each split into a first
 * character and a number), then the file size and the CRC.
 */
public class SetDeviceInfoCmd extends BaseCmd {
    private long sessionId;
    private String currentVersion;
    private String newVersion;
    private long fileSize;
    private int crc;

    public SetDeviceInfoCmd(long sessionId, String currentVersion, String newVersion, long fileSize, int crc) {
        this.sessionId = sessionId;
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        this.fileSize = fileSize;
        this.crc = crc;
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

        byte[] b1 = TntBleCommUtils.getInstance().toBytes4(sessionId);
        byte[] b2, b3, b4, b5, b6, b8;
        int itmp;
        // Version fields that are null, shorter than two characters or not one character
        // and digits are each sent as a single zero byte.
        b2 = b3 = b4 = b5 = b6 = b8 = new byte[]{0};
        // 首字符按原样发送，其余部分按数字编码
        if (this.currentVersion != null && this.currentVersion.length() > 1 && this.currentVersion.substring(1).matches("\\d{1,9}")) {
            String ms = this.currentVersion.substring(0, 1);
            b2 = ms.getBytes();
            String ms1 = this.currentVersion.substring(1);
            itmp = Integer.valueOf(ms1);
            b3 = TntBleCommUtils.getInstance().toBytes3(itmp);
        }

        if (this.newVersion != null && this.newVersion.length() > 1 && this.newVersion.substring(1).matches("\\d{1,9}")) {
            String ms = this.newVersion.substring(0, 1);
            b4 = ms.getBytes();
            String ms1 = this.newVersion.substring(1);
            itmp = Integer.valueOf(ms1);
            b5 = TntBleCommUtils.getInstance().toBytes3(itmp);
        }

        b6 = TntBleCommUtils.getInstance().toBytes4(this.fileSize);
        b8 = TntBleCommUtils.getInstance().toBytes2(this.crc);

        return concat(bHead, b1, b2, b3, b4, b5, b6, b8);
    }
}
