/*
 * Base class for parsed response packets. The constructor reads a fixed 8-byte header and throws
 * when the header's type field differs from the subclass's getPkgType. It then decodes the
 * following dataLength bytes as UTF-8 JSON. A JSON error is only logged and leaves json null, so
 * subclasses check it before reading keys.
 */
package com.torsatec.penblesdk.protocol.response;

import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public abstract class BaseRspPkg {
    public String className = getClass().getSimpleName();

    private int pduVersion;
    long uid;

    int dataLength;

    JSONObject json;

    abstract public int getPkgType();

    public BaseRspPkg(byte[] rspPayload) throws Exception{
        parse(rspPayload);
    }

    // 解析不匹配跳出
    void parse(byte[] rspPayload) throws Exception{
        uid = TntBleCommUtils.getInstance().readInt32(rspPayload, 0);
        pduVersion = TntBleCommUtils.getInstance().readInt8(rspPayload, 3);
        int pkgType = TntBleCommUtils.getInstance().readInt16(rspPayload,4);
        // getPkgType runs here, inside the base constructor and before subclass fields exist, so
        // every override returns a constant.
        if (pkgType != getPkgType()) throw new Exception(className + " Mismatch");

        dataLength = TntBleCommUtils.getInstance().readInt16(rspPayload,6);
        int payloadLength = dataLength;
        byte[] payload = new byte[payloadLength];
        try {
            // The JSON starts after the 8-byte header. For example, a dataLength of 20 needs at
            // least 28 input bytes, or arraycopy fails and the error is rethrown as a length
            // mismatch.
            System.arraycopy(rspPayload, 8, payload, 0, payloadLength);   // JSON Start
        } catch (Exception exception){
            throw new Exception(className + " pkgBytes len:" + dataLength + " Mismatch data length");
        }

        String pkgJsonStr = new String(payload, StandardCharsets.UTF_8);
        try {
            json = new JSONObject(pkgJsonStr);
        } catch (JSONException e) {
            SdkLogger.error(className, e, "new response Json error");
        }
    }

    public int getPduVersion() {
        return pduVersion;
    }

    @Override
    public String toString() {
        return "BaseRspPkgBean{" +
                "pduVersion=" + pduVersion +
                '}';
    }
}
