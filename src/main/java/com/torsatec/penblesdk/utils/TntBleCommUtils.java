/*
 * Loads the tnt_ble_utils native library and provides a lazily created singleton. Fixed-width
 * native integer reads and writes are wrapped by bit count. toBytes1 to toBytes4 build
 * little-endian byte arrays in Java, and toHex renders bytes as uppercase hex text.
 */
package com.torsatec.penblesdk.utils;

public class TntBleCommUtils {
    static {
        System.loadLibrary("tnt_ble_utils");
    }

    private TntBleCommUtils() {
    }

    private static TntBleCommUtils instance = null;

    public static TntBleCommUtils getInstance() {
        if (instance == null) {
            synchronized (TntBleCommUtils.class) {
                if (instance == null) {
                    instance = new TntBleCommUtils();
                }
            }
        }
        return instance;
    }

    /**
     * len is a width in bits; the wrappers below pass 8, 16, 24, 32 or 64.
     */
    public native long readInt(int len, byte[] src, int offset);

    public native int packInt(int len, byte[] dst, int offset, long value);

    public native int tntGetFileCrc(String fileName, int code);

    public long readInt64(byte[] src, int offset) {
        return readInt(64, src, offset);
    }

    public int packInt32(byte[] dst, int offset, long value) {
        return packInt(32, dst, offset, value);
    }

    public long readInt32(byte[] src, int offset) {
        return readInt(32, src, offset);
    }

    public long readInt24(byte[] src, int offset) {
        return readInt(24, src, offset);
    }

    public int packInt24(byte[] dst, int offset, long value) {
        return packInt(24, dst, offset, value);
    }

    /**
     * toBytes1, toBytes2 and toBytes3 keep the first bytes of the little-endian form, which are
     * the low-order ones; for example, toBytes2(0x1234) gives {0x34, 0x12}, and higher bytes are
     * dropped.
     */
    public byte[] toBytes1(int x) {
        byte[] b = toBytes4(x);
        byte[] b1 = new byte[1];
        System.arraycopy(b, 0, b1, 0, 1);
        return b1;
    }

    public byte[] toBytes2(int x) {
        byte[] b = toBytes4(x);
        byte[] b2 = new byte[2];
        System.arraycopy(b, 0, b2, 0, 2);
        return b2;
    }

    public byte[] toBytes3(int x) {
        byte[] b = toBytes4(x);
        byte[] b3 = new byte[3];
        System.arraycopy(b, 0, b3, 0, 3);
        return b3;
    }

    /**
     * Least significant byte first, and bits above 32 are discarded; for example, 0x12345678 gives
     * {0x78, 0x56, 0x34, 0x12}.
     */
    public byte[] toBytes4(long x) {
        byte[] b = new byte[4];
        b[3] = (byte) ((x >> 24) & 0xFF);
        b[2] = (byte) ((x >> 16) & 0xFF);
        b[1] = (byte) ((x >> 8) & 0xFF);
        b[0] = (byte) (x & 0xFF);
        return b;
    }

    public int packInt16(byte[] dst, int offset, long value) {
        return packInt(16, dst, offset, value);
    }

    public int packInt8(byte[] dest, int offset, long value) {
        return packInt(8, dest, offset, value);
    }

    /**
     * The long result is narrowed to int.
     */
    public int readInt16(byte[] src, int offset) {
        return (int) readInt(16, src, offset);
    }

    public int readInt8(byte[] src, int offset) {
        return (int) readInt(8, src, offset);
    }

    public String toHex(byte[] bytes) {

        // Null input gives null, and an empty array gives "".
        if (bytes == null) {
            return null;
        }

        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension: byte -1 becomes 255, so both nibble indexes stay in
            // the range 0 to 15; for example, {0x0A, (byte) 0xFF} gives "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
