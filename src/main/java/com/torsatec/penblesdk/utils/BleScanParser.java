/*
 * Turns an Android BLE scan result into a BleDevice by decoding the first manufacturer-specific
 * data entry as a chain of length-prefixed fields: a unique number, a version, a serial and then a
 * date value and a protocol value. parseScanResult moves an index through the bytes. Each time the
 * next field would run past the end, it returns a BleDevice holding what was decoded so far, with
 * zero or empty values for the rest. An exception while decoding is logged and likewise ends in a
 * partially filled device. trimTrailingZeros and readIntAt4 are separate byte helpers.
 */
package com.torsatec.penblesdk.utils;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.torsatec.penblesdk.core.BleDevice;

import java.util.Locale;

/**
 * 类描述：ble扫描结果解析
 */
public class BleScanParser {


    /**
     * scanResult转[BleDevice]
     *
     * @param result ScanResult
     * @return BleDevice
     */
    public static BleDevice parseScanResult(ScanResult result) {
        String name = result.getDevice().getName();
        String mac = result.getDevice().getAddress();
        int rssi = result.getRssi();
        int clientNo = 0;
        long uniqueNo = 0;
        String version = "";
        String eq = "";
        long detailMonth = 0;
        int protocol = 0;
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            try {
                SparseArray<byte[]> manufacturerSpecificData =
                        scanRecord.getManufacturerSpecificData();
                if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                    // Only the first entry is decoded. Its key becomes clientNo and any further
                    // entries are ignored.
                    clientNo = manufacturerSpecificData.keyAt(0);
                    byte[] bytes = manufacturerSpecificData.get(clientNo);
                    if (bytes != null && bytes.length > 0) {
                        SdkLogger.debug("manufacturerSpecificData:", HexMd5Utils.bytesToHex(bytes));
                        // Byte 0 gives the length in bytes of the unique number stored at offsets
                        // 1..rtcLen; for example, rtcLen 4 reads a 32-bit value from bytes 1 to 4.
                        int rtcLen = bytes[0];
                        if (bytes.length <= rtcLen + 1) {
                            return new BleDevice(name, mac, rssi, clientNo, uniqueNo, version, eq,
                                    detailMonth, protocol);
                        }
                        uniqueNo = TntBleCommUtils.getInstance().readInt(8 * rtcLen,
                                bytes, 1);
                        // The version length byte sits right after the unique number. Its first
                        // byte is a character and the remaining versionLen-1 bytes form a number.
                        int versionLen = bytes[rtcLen + 1];
                        if (bytes.length <= rtcLen + 3) {
                            return new BleDevice(name, mac, rssi, clientNo, uniqueNo, version, eq,
                                    detailMonth, protocol);
                        }
                        //fv版本：首字节为字符，其余字节按数字显示
                        version = new String(bytes, rtcLen + 2, 1);
                        versionLen--;
                        //序列号
                        int seriesIndex = rtcLen + 3 + versionLen;
                        if (bytes.length <= seriesIndex) {
                            return new BleDevice(name, mac, rssi, clientNo, uniqueNo, version, eq,
                                    detailMonth, protocol);
                        }
                        long fm = TntBleCommUtils.getInstance().readInt(versionLen * 8, bytes,
                                rtcLen + 3);
                        // The number is zero-padded to four digits, so a value of 12 after the
                        // character c yields c0012.
                        version = version + String.format(Locale.getDefault(), "%04d", fm);
                        int seriesLen = bytes[seriesIndex];
                        if (bytes.length <= seriesIndex + 1 + seriesLen) {
                            return new BleDevice(name, mac, rssi, clientNo, uniqueNo, version, eq,
                                    detailMonth, protocol);
                        }
                        byte[] seriesNoBytes = new byte[seriesLen];
                        System.arraycopy(bytes, seriesIndex + 1, seriesNoBytes, 0,
                                seriesLen);
                        // The length check above guarantees afterSeriesInd is a valid index, so
                        // reading the byte there in the else branch stays inside the array.
                        int afterSeriesInd = seriesIndex + 1 + seriesLen;
                        //过滤掉byte中的空值、使用16进制显示，出现小于十或者十以内都是空值的情况
                        if (seriesLen < 10) {
                            eq = HexMd5Utils.bytesToHex(seriesNoBytes);
                            protocol = TntBleCommUtils.getInstance().readInt16(bytes, afterSeriesInd);
                            //取最后一个字节
                            detailMonth = TntBleCommUtils.getInstance().readInt(8, bytes,
                                    bytes.length - 1);
                        } else {
                            // The serial is kept as text only if it has at least one non-zero
                            // byte; an all-zero serial leaves eq empty.
                            for (byte seriesNoByte : seriesNoBytes) {
                                if (seriesNoByte != 0x00) {
                                    eq = new String(seriesNoBytes);
                                    break;
                                }
                            }
                            int afterSeriesLen = bytes[afterSeriesInd];
                            // The date field and the following 16-bit protocol are each read only
                            // when the record is long enough to hold them; otherwise they stay 0.
                            if (bytes.length >= afterSeriesInd + 1 + afterSeriesLen) {
                                detailMonth = TntBleCommUtils.getInstance().readInt(afterSeriesLen * 8,
                                        bytes, afterSeriesInd + 1);
                            }
                            // The protocol, a 16-bit value, follows that field.
                            if (bytes.length >= afterSeriesInd + 3 + afterSeriesLen) {
                                protocol = TntBleCommUtils.getInstance().readInt16(bytes, afterSeriesInd + 1 + afterSeriesLen);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                SdkLogger.error("PkgUtils", "convertManufacturerSpecificData2BleDevice:" + e.getMessage());
            }
        }
        return new BleDevice(name, mac, rssi, clientNo, uniqueNo, version, eq, detailMonth,
                protocol);
    }

    /**
     * 去掉字节高位0
     *
     * @param data byte[]
     * @return byte[]
     */
    public static byte[] trimTrailingZeros(byte[] data) {
        // Arrays shorter than two bytes come back as the same instance untouched, so a single zero
        // byte is not trimmed.
        if (data.length < 2) {
            return data;
        }
        int trimTo = 0;
        // Scans back to the last non-zero byte. For example, {1,2,0,0} gives trimTo 2 and the
        // result {1,2}, while an all-zero array of length two or more gives an empty array.
        for (int i = data.length - 1; i >= 0; i--) {
            byte ch = data[i];
            if (ch != (byte) 0x00) {
                trimTo = i + 1;
                break;
            }
        }

        byte[] bytes = new byte[trimTo];
        if (trimTo == 0) return bytes;

        System.arraycopy(data, 0, bytes, 0, trimTo);
        return bytes;
    }

    public static int readIntAt4(byte[] scanData) {
        // Reads the 16-bit value starting at offset 4 of the given array through TntBleCommUtils.
        return TntBleCommUtils.getInstance().readInt16(scanData, 4);
    }
}
