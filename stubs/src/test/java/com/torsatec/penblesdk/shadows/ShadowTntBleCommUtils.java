// Stand-in for the native library tnt_ble_utils behind TntBleCommUtils (readInt, packInt,
// tntGetFileCrc), as a Robolectric shadow listed in robolectric.properties: little-endian,
// zero-extended integers of 0..64 bits, and a CRC-16/CCITT-FALSE (polynomial 0x1021, no
// reflection, no final xor) of a file, started from the given seed. The native polynomial is not
// known; this one is a common choice for the 0xFFFF seed.
package com.torsatec.penblesdk.shadows;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(TntBleCommUtils.class)
public class ShadowTntBleCommUtils {

    /** Reads len/8 bytes from src at offset, lowest first; throws past the end of src. */
    @Implementation
    protected long readInt(int len, byte[] src, int offset) {
        long value = 0;
        for (int i = 0; i < len / 8; i++) {
            value |= (src[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }

    /** Writes the low len/8 bytes of value into dst at offset, lowest first; returns the next offset. */
    @Implementation
    protected int packInt(int len, byte[] dst, int offset, long value) {
        for (int i = 0; i < len / 8; i++) {
            dst[offset + i] = (byte) (value >>> (8 * i));
        }
        return offset + len / 8;
    }

    @Implementation
    protected int tntGetFileCrc(String fileName, int code) {
        int crc = code & 0xFFFF;
        try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    crc ^= (buf[i] & 0xFF) << 8;
                    for (int bit = 0; bit < 8; bit++) {
                        crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return crc;
    }
}
