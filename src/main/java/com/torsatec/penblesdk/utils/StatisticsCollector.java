/*
 * Reassembles a statistics file that arrives as numbered SyncStatFileRsp chunks, decodes it into a
 * Statistics object and hands its JSON form to RecordAuthManager. The shared singleton keeps the
 * chunks and the date of the transfer in progress between calls to processPacket. When the chunk
 * with index total-1 arrives, the buffered chunks are joined in index order and parsed as an
 * 8-byte header, a length-prefixed user block and a length-prefixed settings block. Buffers are
 * cleared after each assembled file, after a packet with a non-negative reason, and when a packet
 * carries a new date.
 */
package com.torsatec.penblesdk.utils;

import android.util.SparseArray;

import com.torsatec.penblesdk.reply.SyncStatFileRsp;
import com.torsatec.penblesdk.core.model.Statistics;

public class StatisticsCollector {

    private String logTag = "StatisticsHelper";
    private static StatisticsCollector instance = new StatisticsCollector();
    private int sequence = 0;
    private SparseArray<byte[]> chunks = new SparseArray<>();
    /**
     * Copied into each Statistics as its serial; it stays empty until setDeviceSn is called.
     */
    private String deviceSn = "";

    public static StatisticsCollector getInstance() {
        return instance;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public boolean processPacket(SyncStatFileRsp packet) {
        // A non-negative reason drops any buffered chunks and reports success without decoding
        // anything.
        if (packet.getReason() >= 0) {
            chunks.clear();
            sequence = 0;
            return true;
        }

        // A sequence of 0 means no transfer is in progress. A packet with a different date
        // discards the chunks of the earlier transfer.
        if (sequence == 0) {
            sequence = packet.getDate();
        } else if (sequence != packet.getDate()) {
            chunks.clear();
            sequence = packet.getDate();
        }

        // SparseArray.append keeps keys ordered, and a repeated index replaces the earlier chunk.
        chunks.append(packet.getIndex(), packet.getDatas());
        // Only the chunk whose index is total-1 triggers assembly. With total 3, for example,
        // indexes 0 and 1 just buffer and return true, and index 2 assembles; absent indexes are
        // not checked for.
        if (packet.getTotal() != packet.getIndex() + 1) {
            return true;
        }

        byte[] data = new byte[0];
        // valueAt walks keys in ascending order, so chunks join in index order whatever order they
        // arrived in.
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.valueAt(i);
            if (chunk != null) {
                data = HexMd5Utils.concat(data, chunk);
            }
        }

        SdkLogger.info(logTag, "origin data: " + HexMd5Utils.bytesToHex(data));
        // The header needs 8 bytes: a 16-bit version at 0, a 32-bit RTC day at 2 and the 16-bit
        // user block length at 6.
        if (data.length < 8) {
            SdkLogger.error(logTag, "statistics data too short: " + data.length);
            chunks.clear();
            sequence = 0;
            return false;
        }
        Statistics statistics = new Statistics();
        Statistics.UserItemBean statUserItemBean = new Statistics.UserItemBean();
        Statistics.SetItemBean statSetItemBean = new Statistics.SetItemBean();
        statistics.setSn(deviceSn);
        statistics.setVersion(TntBleCommUtils.getInstance().readInt16(data, 0));
        statistics.setRtcDay(TntBleCommUtils.getInstance().readInt32(data, 2));
        int userBeanLen = TntBleCommUtils.getInstance().readInt16(data, 6);
        SdkLogger.info(logTag, "userBeanLen: " + userBeanLen);
        // The fixed user fields end at offset 90, so a length of 90 covers every read below but
        // the optional autoPowerOffCnt at 90..91.
        if (userBeanLen >= 90 && data.length - 8 >= userBeanLen) {
            // The user block is copied out from data offset 8. When the condition fails, no user
            // item is set on the result.
            byte[] bufUser = new byte[userBeanLen];
            System.arraycopy(data, 8, bufUser, 0, userBeanLen);
            statUserItemBean.setRtRecCnt(TntBleCommUtils.getInstance().readInt16(bufUser, 0));
            statUserItemBean.setOffRecCnt(TntBleCommUtils.getInstance().readInt16(bufUser, 2));
            statUserItemBean.setRecTotalDuration(TntBleCommUtils.getInstance().readInt32(bufUser, 4));
            statUserItemBean.setLowPowerOffCnt(TntBleCommUtils.getInstance().readInt16(bufUser, 8));
            statUserItemBean.setUDiskCnt(TntBleCommUtils.getInstance().readInt16(bufUser, 10));
            statUserItemBean.setEarphoneCnt(TntBleCommUtils.getInstance().readInt16(bufUser, 12));
            statUserItemBean.setRecUploadCnt(TntBleCommUtils.getInstance().readInt16(bufUser, 14));
            // The 13 duration counts fill 16..41 and the 10 key counts fill 42..61. The remaining
            // fields run from 62 to 89, leaving offset at 90.
            int offset = 16;
            int size = 13;
            int[] recDuration = new int[size];
            for (int i = 0; i < recDuration.length; i++) {
                recDuration[i] = TntBleCommUtils.getInstance().readInt16(bufUser, offset);
                offset = offset + 2;
            }
            statUserItemBean.setRecDurationCnt(recDuration);
            size = 10;
            int[] keyPress = new int[size];
            for (int i = 0; i < keyPress.length; i++) {
                keyPress[i] = TntBleCommUtils.getInstance().readInt16(bufUser, offset);
                offset = offset + 2;
            }
            statUserItemBean.setKeyPressCnt(keyPress);
            statUserItemBean.setVoicePlayCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setVoicePlayDuration(TntBleCommUtils.getInstance().readInt32(bufUser, offset));
            offset += 4;
            statUserItemBean.setAppClearFsCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setFotaCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setMp3PlayCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setMp3PlayDuration(TntBleCommUtils.getInstance().readInt32(bufUser, offset));
            offset += 4;
            statUserItemBean.setRereadCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setCollectCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setAutoRecCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setUnbindCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setAcceleratePlayCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;
            statUserItemBean.setDeceleratePlayCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            offset += 2;

            // An optional trailing field, read only when the block holds it.
            if (bufUser.length >= offset + 2) {
                statUserItemBean.setAutoPowerOffCnt(TntBleCommUtils.getInstance().readInt16(bufUser, offset));
            }
            statistics.setUserItem(statUserItemBean);
        } else {
            SdkLogger.info(logTag, "not statUserItemBean");
        }

        // The settings length follows the user block even when that block was skipped; for
        // example, userBeanLen 92 puts it at 100..101 and the settings at 102.
        int offset = 8 + userBeanLen;
        int setBeanLen = 0;
        // If the length field lies beyond the data, setBeanLen stays 0 and the settings block is
        // skipped.
        if (offset >= 0 && offset <= data.length - 2) {
            setBeanLen = TntBleCommUtils.getInstance().readInt16(data, offset);
        }
        offset += 2;
        SdkLogger.info(logTag, "setBeanLen: " + setBeanLen);
        // 27 bytes cover every read up to the 16-bit variablePlay at 25..26; byte 27 is read only
        // when present.
        if (setBeanLen >= 27 && offset >= 0 && data.length - offset >= setBeanLen) {
            byte[] bufSet = new byte[setBeanLen];
            System.arraycopy(data, offset, bufSet, 0, setBeanLen);
            statSetItemBean.setPrivacyStatus(TntBleCommUtils.getInstance().readInt8(bufSet, 0));
            statSetItemBean.setLedStatus(TntBleCommUtils.getInstance().readInt8(bufSet, 1));
            statSetItemBean.setTimezone(TntBleCommUtils.getInstance().readInt8(bufSet, 2));
            statSetItemBean.setRecMode(TntBleCommUtils.getInstance().readInt16(bufSet, 3));
            statSetItemBean.setRecScene(TntBleCommUtils.getInstance().readInt16(bufSet, 5));
            statSetItemBean.setLanguage(TntBleCommUtils.getInstance().readInt8(bufSet, 7));
            statSetItemBean.setBackLight(TntBleCommUtils.getInstance().readInt8(bufSet, 8));
            statSetItemBean.setBrightness(TntBleCommUtils.getInstance().readInt8(bufSet, 9));
            statSetItemBean.setPwdStatus(TntBleCommUtils.getInstance().readInt8(bufSet, 10));
            statSetItemBean.setRecSubSec(TntBleCommUtils.getInstance().readInt8(bufSet, 11));
            statSetItemBean.setAutoRecOn(TntBleCommUtils.getInstance().readInt8(bufSet, 12));
            statSetItemBean.setAutoRecCycle(TntBleCommUtils.getInstance().readInt8(bufSet, 13));
            statSetItemBean.setAutoRecStart(TntBleCommUtils.getInstance().readInt16(bufSet, 14));
            statSetItemBean.setAutoRecEnd(TntBleCommUtils.getInstance().readInt16(bufSet, 16));
            statSetItemBean.setAutoRecOnceDate(TntBleCommUtils.getInstance().readInt32(bufSet, 18));

            statSetItemBean.setRereadTimes(TntBleCommUtils.getInstance().readInt8(bufSet, 22));
            statSetItemBean.setRereadInterval(TntBleCommUtils.getInstance().readInt8(bufSet, 23));
            statSetItemBean.setPlayMode(TntBleCommUtils.getInstance().readInt8(bufSet, 24));
            statSetItemBean.setVariablePlay(TntBleCommUtils.getInstance().readInt16(bufSet, 25));

            if (bufSet.length > 27) {
                statSetItemBean.setAutoDelRec(TntBleCommUtils.getInstance().readInt8(bufSet, 27));
            }
            statistics.setSetItem(statSetItemBean);
        } else {
            SdkLogger.info(logTag, "not statSetItemBean");
        }

        SdkLogger.info(logTag, "statistics bean:" + statistics);
        String statJsonBean = statistics.toJson();
        // State is cleared before saving, so the collector is ready for the next transfer whatever
        // the save returns.
        chunks.clear();
        sequence = 0;
        SdkLogger.info(logTag, statJsonBean);
        // The result is whatever saveOperation returns; the only other false comes from assembled
        // data under 8 bytes.
        return RecordAuthManager.getInstance().saveOperation(statJsonBean);
    }
}
