/*
 * Base for the binary request commands: each subclass gives a type and a command id, and pack()
 * turns the command into bytes. The default pack() returns only packHead(). Subclasses with a
 * payload call packHead() first and use concat() to add their fields after it. If the header comes
 * back empty they add nothing.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.HexMd5Utils;
import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

public abstract class BaseCmd {
    public String tag = getClass().getSimpleName();

    /**
     * 获取该命令的Type
     *
     * @return cmd type
     */
    public abstract int getType();

    public byte[] concat(byte[]... args) {
        return HexMd5Utils.concat(args);
    }

    /**
     * 获取该命令的id
     *
     * @return cmd id
     */
    public abstract int getCommand();

    /**
     * 发送蓝牙数据时转换为字节数组
     *
     * @return bytes array
     */
    public byte[] pack() {
        return packHead();
    }

    public byte[] packHead() {
        // When getType() is 0 or any value not listed below, the header stays empty and no payload
        // is sent.
        byte[] head = new byte[0];
        try {
            switch (getType()) {
                case 0:

                    break;
                case 1:
                    // Three bytes: the type byte, then the command id written at the index
                    // returned by packInt8.
                    head = new byte[3];
                    int nlen = TntBleCommUtils.getInstance().packInt8(head, 0, getType());
                    TntBleCommUtils.getInstance().packInt16(head, nlen, getCommand());
                    break;
                // Types 2 and 3 get a 5-byte header: the type byte, then 0xffffffff in a 32-bit
                // field. getCommand() is not written for these types.
                case 2:
                case 3:
                    head = new byte[5];
                    int len = TntBleCommUtils.getInstance().packInt8(head, 0, getType());
                    TntBleCommUtils.getInstance().packInt32(head, len, 0xffffffff);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            SdkLogger.error(tag + "- packHead : ", e);
        }

        return head;
    }
}
