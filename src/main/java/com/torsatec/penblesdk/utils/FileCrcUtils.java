/*
 * Marked deprecated; returns a file's CRC from the native helper, seeded with 0xFFFF.
 */
package com.torsatec.penblesdk.utils;

@Deprecated
public class FileCrcUtils {
    public static int fileCrc(String fileName) {
        return TntBleCommUtils.getInstance().tntGetFileCrc(fileName, 0xFFFF);
    }
}
