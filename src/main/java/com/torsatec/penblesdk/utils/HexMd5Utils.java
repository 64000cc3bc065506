/*
 * Provides MD5 digests and hex text for byte arrays, plus array concatenation. Strings are encoded
 * to bytes and passed to md5Digest. toHexString renders the digest as lowercase hex, two
 * characters per byte, while bytesToHex gives uppercase.
 */
package com.torsatec.penblesdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 类描述：md5 && hex
 */

public class HexMd5Utils {
    private final static char[] HEX_DIGITS
            = "0123456789ABCDEF".toCharArray();

    /**
     * 字符串进行md5加密
     */
    public static String md5HexOfString(String message) {
        String s = null;
        try {
            // If the charset lookup fails, the stack trace is printed and null is returned.
            s = HexMd5Utils.md5HexWithCharset(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String md5HexWithCharset(String message, String encode) throws UnsupportedEncodingException {
        return HexMd5Utils.md5HexOfBytes(message.getBytes(encode));
    }

    /**
     * 字节数组转换大写字符串
     */
    public static String bytesToHex(byte[] bytes) {

        if (bytes == null) return "";

        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int x = bytes[i];
            // Masking removes sign extension so both nibble indexes stay within 0..15; for
            // example, byte 0xAB gives x = 171, then 'A' and 'B'.
            x = x & 0xFF;
            chars[i*2] = HEX_DIGITS[x >>> 4];
            chars[i*2+1] = HEX_DIGITS[x & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 多个字节数组合并
     *
     * @param bytes those byte array will concat
     * @return byte array
     */
    public static byte[] concat(byte[]... bytes) {
        // Sums every input length first so the result is allocated once, then copies the arrays
        // back to back in argument order.
        int length = 0;
        for (byte[] arr : bytes) {
            length += arr.length;
        }

        byte[] dest = new byte[length];
        int begin = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte[] arr = bytes[i];
            System.arraycopy(arr, 0, dest, begin, arr.length);
            begin += arr.length;
        }

        return dest;
    }

    public static String md5HexOfBytes(byte[] message) {
        return toHexString(md5Digest(message));
    }

    public static byte[] md5Digest(byte[] message) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            return md5.digest(message);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm yields null, which toHexString turns into an empty string.
            return null;
        }
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b == null) {
            return sb.toString();
        }

        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0XFF);
            // Integer.toHexString drops leading zeros, so byte 0x0f gives "f"; the padding makes
            // it "0f" and keeps two characters per byte.
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }




}
