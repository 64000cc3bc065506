/*
 * Base for the JSON requests: pack() sends toJson() as text after an 8-byte header. The header
 * holds a 24-bit total length (body plus 8), a protocol byte read from WifiAgentImpl when the
 * object is built, a 16-bit message type and a 16-bit body length.
 */
package com.torsatec.penblesdk.protocol.request.json.packet;

import com.torsatec.penblesdk.utils.HexMd5Utils;
import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.wifi.WifiAgentImpl;

import org.json.JSONObject;

public abstract class JsonPacket {
    public String tag = getClass().getSimpleName();
    private int type;

    public JsonPacket(){
        type = WifiAgentImpl.protocolVersion;
    }

    /**
     * 获取该命令的Type
     *
     * @return cmd type
     */
    public abstract int getType();

    public byte[] concat(byte[]... args) {
        return HexMd5Utils.concat(args);
    }

    public abstract JSONObject toJson();

    /**
     * 获取二进制数据
     *
     * @return bytes array
     */
    public byte[] pack() {
        String msg = this.toJson().toString();
        // getBytes() uses the default charset, so len counts bytes, not characters.
        byte[] bMsg = msg.getBytes();

        //以下增加传输头header长度为8
        int len = bMsg.length;

        byte[] result = new byte[0];

        try {
            result = new byte[8];
            // For example, the body "{}" has len 2, so this field holds 10.
            int idx = TntBleCommUtils.getInstance().packInt24(result, 0, len + 8);
            idx = TntBleCommUtils.getInstance().packInt8(result, idx, type);
            idx = TntBleCommUtils.getInstance().packInt16(result, idx, getType());
            TntBleCommUtils.getInstance().packInt16(result, idx, len);
        } catch (Exception e) {
            SdkLogger.error(tag + "- packHead : ", e);
        }

        return concat(result, bMsg);
    }

    public byte[] toBytes(){
        return this.pack();
    }
}
