/*
 * Feeds raw manufacturer advertisement bytes through BleScanParser.parseScanResult and checks the
 * BleDevice fields it extracts. One pen has a four-byte serial and the other a twelve-character
 * one.
 */
package com.torsatec.penblesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.protocol.PenPacketTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleScanParserTest {

    /**
     * Wraps the bytes in a ScanResult for a fixed device address and name, with RSSI -60 and
     * timestamp 0; that address comes back as getMac.
     */
    private BleDevice parse(String manufacturerAd) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("录音笔");
        ScanRecord record = ScanRecord.parseFromBytes(PenPacketTest.hex(manufacturerAd));
        return BleScanParser.parseScanResult(new ScanResult(device, record, -60, 0));
    }

    @Test
    public void shortSerialIsHexWithProtocolAfterIt() {
        BleDevice pen = parse("14 FF BE 02 04 01 02 03 04 03 56 0C 00 04 0A 1B 2C 3D 05 00 07");
        // The four serial bytes come back as eight upper-case hex digits.
        assertEquals("0A1B2C3D", pen.getSn());
        assertEquals("V0012", pen.getVersion());
        assertEquals(5, pen.getProtocolVersion());
        assertEquals(702, pen.getProductId());
        assertEquals("00:11:22:33:44:55", pen.getMac());
    }

    @Test
    public void longSerialIsTextWithProtocolAfterTheMonthField() {
        BleDevice pen = parse("1D FF BE 02 04 01 02 03 04 03 56 0C 00 0C 50 45 4E 31 32 33 34 35 36 37 38 39 01 07 05 00");
        assertEquals("PEN123456789", pen.getSn());
        // In this layout the version string is checked through getModel.
        assertEquals("V0012", pen.getModel());
        assertEquals(5, pen.getProtocolVersion());
    }
}
