/*
 * Pins the pen protocol's wire format: command objects must pack to exact byte sequences written
 * as hex, and reply classes built from hex bytes must return the expected field values. Further
 * cases cover the password handshake's layout, a malformed version string, where an SSN's text
 * ends, and a reply whose type byte does not match its class. The hex helper is public so other
 * tests can build raw bytes the same way.
 */
package com.torsatec.penblesdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.torsatec.penblesdk.protocol.request.binary.packet.ResetCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetAlarmCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetDeviceInfoCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetModeCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetPasswordCmd;
import com.torsatec.penblesdk.protocol.request.binary.packet.SetRgbCmd;
import com.torsatec.penblesdk.protocol.request.json.packet.HeartbeatReq;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.DeviceInfoRsp;
import com.torsatec.penblesdk.reply.GetRecSessionsRsp;
import com.torsatec.penblesdk.reply.GetSsnRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.StorageRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Command bytes and reply parsing of the pen protocol, one of each shape (byte functions: the tnt_ble_utils shadow). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PenPacketTest {

    /**
     * Trims, splits on runs of whitespace and parses each token in base 16; the byte cast keeps
     * the low eight bits, so "F1" (241) becomes -15.
     */
    public static byte[] hex(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    @Test
    public void commandBytes() {
        // Each command must match in every byte and in length.
        assertArrayEquals(hex("01 02 00"), new ResetCmd().pack());
        assertArrayEquals(hex("01 14 00 01"), new SetModeCmd(1).pack());
        assertArrayEquals(hex("01 1C 00 00 F1 53 65 A0 00 00 00 00 00 00 00"), new SetRgbCmd(1700000000L, 160, 0).pack());
        assertArrayEquals(hex("01 1A 00 00 F1 53 65 65 2D 31 01 01"), new SetAlarmCmd(1700000000L, 20000101L, true).pack());
        assertArrayEquals(hex("01 32 00 CD AB 00 00 56 0C 00 00 56 0D 00 00 E8 03 00 00 CD AB"),
                new SetDeviceInfoCmd(0xABCD, "V0012", "V0013", 1000, 0xABCD).pack());
        assertArrayEquals(hex("0A 00 00 01 03 00 02 00 7B 7D"), new HeartbeatReq().pack());
    }

    @Test
    public void handshakeKeepsStepByteFromProtocol3AndTheKeysLastByte() {
        String key = "61 62 63 30 30 30 30 30 30 30 30 30 30 30 30 30";
        // With last argument 5, an extra 01 byte follows 5D; with 2 it is absent and the 16 key
        // bytes follow 5D directly.
        assertArrayEquals(hex("01 01 00 02 00 00 00 5D 01 " + key), new SetPasswordCmd(93, 1, "abc", 5).pack());
        assertArrayEquals(hex("01 01 00 02 00 00 00 5D " + key), new SetPasswordCmd(93, 1, "abc", 2).pack());
        // The key has 8 × 10 + 4 = 84 characters and follows nine header bytes, giving 9 + 84 = 93
        // bytes, so its last character sits at index 92.
        byte[] full = new SetPasswordCmd(93, 1, "abcdefgh".repeat(10) + "wxyz", 5).pack(); // the key fills the 93 bytes
        assertEquals(93, full.length);
        assertEquals('z', full[92]);
    }

    @Test
    public void firmwareStartSendsAMalformedVersionAsZeroBytes() {
        // Compared with the same call using "V0012" in commandBytes, only the four bytes of the
        // first version change, to zeros; the rest is identical.
        assertArrayEquals(hex("01 32 00 CD AB 00 00 00 00 56 0D 00 00 E8 03 00 00 CD AB"),
                new SetDeviceInfoCmd(0xABCD, "V12x", "V0013", 1000, 0xABCD).pack());
    }

    @Test
    public void replies() throws Exception {
        DeviceInfoRsp info = new DeviceInfoRsp(hex("01 01 00 00 05 00 00 00 02 01"));
        assertEquals(5, info.getPortVersion());
        assertEquals(2, info.getMode());
        assertEquals(true, info.isSupportWifi());

        RecordStartRsp start = new RecordStartRsp(hex("01 14 00 00 F1 53 65 BD 1F 00 00 00"));
        assertEquals(1700000000L, start.getSessionId());
        assertEquals(8080L, start.getStart());

        // The expected free value has its top byte set, so any read narrower than 64 bits would
        // fail here.
        assertEquals(0x0100000000001000L, new StorageRsp(hex("01 06 00 00 10 00 00 00 00 00 01 00 00 10 00 00 00 00 00")).getFree());

        byte[] pageBytes = hex("01 1A 00 01 00 00 00 02 00 00 00 00 F1 53 65 A0 86 01 00 01 80 F2 53 65 40 42 0F 00 00");
        GetRecSessionsRsp page = new GetRecSessionsRsp(pageBytes);
        // Sessions are read by a second call given the same bytes and a count of 2; getSessions is
        // only queried after it.
        page.parseSessions(pageBytes, 2);
        assertEquals(2, page.getTotal());
        // Index 1 is the second session record.
        assertEquals(1700000384L, page.getSessions().get(1).getSessionId());
        assertEquals(1000000L, page.getSessions().get(1).getFileSize());

        AppFotaPushRsp fota = new AppFotaPushRsp(hex("01 32 00 CD AB 00 00 00 00 56 0D 00 00"));
        assertEquals(0xABCDL, fota.getUid());
        assertEquals("V0013", fota.getVersionName());
        // A nine-byte reply, shorter than the one above, yields a status value instead of a
        // version.
        assertEquals(0x0102, new AppFotaPushRsp(hex("01 32 00 CD AB 00 00 02 01")).getStatus());
    }

    @Test
    public void ssnEndsAtNulOrAtTheEndOfAShortReply() throws Exception {
        // In this 63-byte reply, the SSN text sits from index 3 with zeros after it, and the
        // version bytes fill indexes 59 to 62, the last four.
        byte[] full = new byte[63];
        System.arraycopy(hex("01 02 00 53 53 4E 31 32 33"), 0, full, 0, 9);
        System.arraycopy(hex("56 0C 00 00"), 0, full, 59, 4);
        GetSsnRsp ssn = new GetSsnRsp(full);
        assertEquals("SSN123", ssn.getSsn());
        assertEquals("GetSsnRsp{ssn='SSN123', versionName='V0012'}", ssn.toString());
        // In a six-byte reply with no zero byte, the SSN runs to the end of the array.
        assertEquals("SSN", new GetSsnRsp(hex("01 02 00 53 53 4E")).getSsn());
    }

    @Test
    public void replyOfAnotherTypeThrows() {
        // The layout is the RecordStartRsp reply from above but with 15 in place of 14 as the
        // second byte; the constructor must throw.
        assertThrows(Exception.class, () -> new RecordStartRsp(hex("01 15 00 00 F1 53 65 00 00 00 00 00")));
    }
}
