/*
 * Builds the type-1, command-1 password request in a 93-byte buffer. The header is copied in
 * first. A 32-bit value of 2 and the major byte follow it. The minor byte is written only when
 * level is 3 or more. The password comes last. The buffer then goes through
 * BleScanParser.trimTrailingZeros.
 */
package com.torsatec.penblesdk.protocol.request.binary.packet;

import com.torsatec.penblesdk.utils.BleScanParser;
import com.torsatec.penblesdk.utils.SdkLogger;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.ByteBuffer;

public class SetPasswordCmd extends BaseCmd {
    private int major;
    private int minor;
    private String password;
    private int level;
    public SetPasswordCmd(int major, int minor, String password, int level){
        this.major = major;
        this.minor = minor;
        this.password = password;
        this.level = level;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCommand() {
        return 1;
    }

    @Override
    public byte[] pack() {
        byte[] b, bb;
        byte[] bHead = packHead();
        int nLen = bHead.length;
        if(bHead.length <= 0){
            return bHead;
        }

        b = new byte[93];

        try {
            System.arraycopy(bHead, 0, b, 0, bHead.length);

            int idx = TntBleCommUtils.getInstance().packInt32(b, nLen, 2L);
            idx = TntBleCommUtils.getInstance().packInt8(b, idx, this.major);
            // Below level 3 the minor field is left out, so the password starts one byte earlier.
            if(this.level >= 3){
                idx = TntBleCommUtils.getInstance().packInt8(b, idx, this.minor);
            }
            String key = this.password;
            // Short passwords are padded with '0' up to 16 characters, so "abc" gains thirteen
            // zeros. Longer passwords are not cut.
            if(key.length() < 16){
                StringBuilder builder = new StringBuilder();
                for(int i=0; i<16 - key.length(); i++){
                    builder.append('0');
                }
                key += builder.toString();
            }
            bb = key.getBytes();
            ByteBuffer buf = ByteBuffer.wrap(b, idx, b.length - idx);
            // 3+4+1+1 bytes come before the password, which leaves 84 bytes for it. If the
            // password needs more, ByteBuffer.put throws and copies nothing; the catch logs the
            // error.
            buf.put(bb);
        } catch (Exception e) {
            SdkLogger.error(tag + ": ", e);
        }
        return BleScanParser.trimTrailingZeros(b);
    }
}
