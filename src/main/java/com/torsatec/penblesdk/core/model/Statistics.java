/*
 * Gathers a pen's serial, a version, an rtcDay value, usage counters and a settings snapshot, and
 * builds a JSON string by hand with String.format, without a JSON library. The outer object always
 * carries sn, ver and rtcDay. The usage counters and the settings are nested under TntStatUserItem
 * and TntStatSetItem only when their beans are set. Callers fill values through the setters,
 * attach the nested beans with setUserItem and setSetItem, then call toJson. toString gives a
 * readable, non-JSON dump of the same data.
 */
package com.torsatec.penblesdk.core.model;

import java.util.Arrays;
import java.util.Locale;

public class Statistics {
    private String sn;
    /**
     * Written under the key ver in both toJson and toString, not under version.
     */
    private int version;
    private long rtcDay;
    private UserItemBean userItem;
    private SetItemBean setItem;

    /**
     * Picks one of four templates depending on whether userItem and setItem are null, so an absent
     * bean leaves its key out rather than writing null.
     */
    public String toJson() {
        String result;
        if (userItem != null && setItem != null) {
            // With both beans set, version 3, rtcDay 20 and sn A1 give
            // {"sn":"A1","ver":3,"rtcDay":20,"TntStatUserItem":{...},"TntStatSetItem":{...}}. The
            // nested toJson results go in unquoted so they stay JSON objects.
            result = String.format(Locale.ROOT,
                    "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatUserItem\":%s,\"TntStatSetItem\":%s}",
                    sn, version, rtcDay, userItem.toJson(), setItem.toJson());
        } else if (userItem != null) {
            result = String.format(Locale.ROOT,
                    "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatUserItem\":%s}",
                    sn, version, rtcDay, userItem.toJson());
        } else if (setItem != null) {
            result = String.format(Locale.ROOT, "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatSetItem\":%s}",
                    sn, version, rtcDay, setItem.toJson());
        } else {
            // Neither bean is set, so only the three top-level keys appear. sn is wrapped in
            // quotes as given, so a null sn shows up as the text null inside the quotes.
            result = String.format(Locale.ROOT, "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d}",
                    sn, version, rtcDay);
        }
        return result;
    }

    /**
     * Device settings held as plain ints, plus one long for autoRecOnceDate. Each field starts at
     * 0 and is written by toJson whether or not its setter was called.
     */
    public static class SetItemBean {
        private int privacyStatus;
        private int ledStatus;
        private int timezone;
        private int recMode;
        private int recScene;
        private int language;
        private int backLight;
        private int brightness;
        private int pwdStatus;
        private int recSubSec;
        private int autoRecOn;
        private int autoRecCycle;
        private int autoRecStart;
        private int autoRecEnd;
        /**
         * The only long field in this bean; %d formats it like the ints.
         */
        private long autoRecOnceDate;
        private int rereadTimes;
        private int rereadInterval;
        private int playMode;
        private int variablePlay;
        private int autoDelRec;

        /**
         * Keys follow field names and field order. Locale.ROOT keeps the digits and minus sign in
         * ASCII whatever the device locale, so the numbers stay readable as JSON.
         */
        public String toJson() {
            return String.format(Locale.ROOT, "{\"privacyStatus\":%d,\"ledStatus\":%d,\"timezone\":%d,\"recMode\":%d,\"recScene\":%d,\"language\":%d,\"backLight\":%d,\"brightness\":%d,\"pwdStatus\":%d,\"recSubSec\":%d,\"autoRecOn\":%d,\"autoRecCycle\":%d,\"autoRecStart\":%d,\"autoRecEnd\":%d,\"autoRecOnceDate\":%d,\"rereadTimes\":%d,\"rereadInterval\":%d,\"playMode\":%d,\"variablePlay\":%d,\"autoDelRec\":%d}",
                    privacyStatus, ledStatus, timezone, recMode, recScene, language, backLight, brightness, pwdStatus, recSubSec, autoRecOn, autoRecCycle, autoRecStart, autoRecEnd, autoRecOnceDate, rereadTimes, rereadInterval, playMode, variablePlay, autoDelRec);
        }

        public void setPrivacyStatus(int privacyStatus) {
            this.privacyStatus = privacyStatus;
        }

        public void setAutoRecOnceDate(long autoRecOnceDate) {
            this.autoRecOnceDate = autoRecOnceDate;
        }

        public void setLedStatus(int ledStatus) {
            this.ledStatus = ledStatus;
        }

        public void setTimezone(int timezone) {
            this.timezone = timezone;
        }

        public void setRecMode(int recMode) {
            this.recMode = recMode;
        }

        public void setRecScene(int recScene) {
            this.recScene = recScene;
        }

        public void setLanguage(int language) {
            this.language = language;
        }

        public void setBackLight(int backLight) {
            this.backLight = backLight;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
        }

        public void setPwdStatus(int pwdStatus) {
            this.pwdStatus = pwdStatus;
        }

        public void setRecSubSec(int recSubSec) {
            this.recSubSec = recSubSec;
        }

        public void setAutoRecOn(int autoRecOn) {
            this.autoRecOn = autoRecOn;
        }

        public void setAutoRecCycle(int autoRecCycle) {
            this.autoRecCycle = autoRecCycle;
        }

        public void setAutoRecStart(int autoRecStart) {
            this.autoRecStart = autoRecStart;
        }

        public void setAutoRecEnd(int autoRecEnd) {
            this.autoRecEnd = autoRecEnd;
        }

        public void setRereadTimes(int rereadTimes) {
            this.rereadTimes = rereadTimes;
        }

        public void setRereadInterval(int rereadInterval) {
            this.rereadInterval = rereadInterval;
        }

        public void setPlayMode(int playMode) {
            this.playMode = playMode;
        }

        public void setVariablePlay(int variablePlay) {
            this.variablePlay = variablePlay;
        }

        public void setAutoDelRec(int autoDelRec) {
            this.autoDelRec = autoDelRec;
        }

        /**
         * Debug text with the TntStatSetItemBean prefix; unlike toJson, it is not JSON.
         */
        @Override
        public String toString() {
            return "TntStatSetItemBean{" +
                    "privacyStatus=" + privacyStatus +
                    ", ledStatus=" + ledStatus +
                    ", timezone=" + timezone +
                    ", recMode=" + recMode +
                    ", recScene=" + recScene +
                    ", language=" + language +
                    ", backLight=" + backLight +
                    ", brightness=" + brightness +
                    ", pwdStatus=" + pwdStatus +
                    ", recSubSec=" + recSubSec +
                    ", autoRecOn=" + autoRecOn +
                    ", autoRecCycle=" + autoRecCycle +
                    ", autoRecStart=" + autoRecStart +
                    ", autoRecEnd=" + autoRecEnd +
                    ", autoRecOnceDate=" + autoRecOnceDate +
                    ", rereadTimes=" + rereadTimes +
                    ", rereadInterval=" + rereadInterval +
                    ", playMode=" + playMode +
                    ", variablePlay=" + variablePlay +
                    ", autoDelRec=" + autoDelRec +
                    '}';
        }
    }

    /**
     * Usage counters and durations, including two int arrays. Unset numeric fields stay 0, and the
     * arrays stay null until their setters run.
     */
    public static class UserItemBean {
        private int rtRecCnt;
        private int offRecCnt;
        private long recTotalDuration;
        /**
         * setRecDurationCnt stores the caller's array itself, not a copy, so later edits to that
         * array show up in the next toJson.
         */
        private int[] recDurationCnt;
        private int lowPowerOffCnt;
        /**
         * Handled like recDurationCnt: held by reference and written as a JSON array.
         */
        private int[] keyPressCnt;
        private int uDiskCnt;
        private int earphoneCnt;
        private int recUploadCnt;
        private int voicePlayCnt;
        private long voicePlayDuration;
        private int appClearFsCnt;
        private int fotaCnt;
        private int mp3PlayCnt;
        private long mp3PlayDuration;
        private int rereadCnt;
        private int collectCnt;
        private int autoRecCnt;
        private int unbindCnt;
        private int acceleratePlayCnt;
        private int deceleratePlayCnt;
        private int autoPowerOffCnt;

        /**
         * Each array becomes a JSON array through Arrays.toString with the spaces removed, so {5,
         * 0, 12} gives "[5, 0, 12]" and then "[5,0,12]". A null array yields the text null, which
         * lands unquoted and reads as a JSON null.
         */
        public String toJson() {
            String keyPressStr = Arrays.toString(keyPressCnt);
            String durationStr = Arrays.toString(recDurationCnt);
            // Key order follows this template, not field order: lowPowerOffCnt comes before
            // uDiskCnt, and the two arrays come after recUploadCnt. A new key needs its value at
            // the same position in the argument list. The long fields recTotalDuration,
            // voicePlayDuration and mp3PlayDuration also use %d.
            return String.format(Locale.ROOT, "{\"rtRecCnt\":%d,\"offRecCnt\":%d,\"recTotalDuration\":%d,\"lowPowerOffCnt\":%d,\"uDiskCnt\":%d,\"earphoneCnt\":%d,\"recUploadCnt\":%d,\"recDurationCnt\":%s,\"keyPressCnt\":%s,\"voicePlayCnt\":%d,\"voicePlayDuration\":%d,\"appClearFsCnt\":%d,\"fotaCnt\":%d,\"mp3PlayCnt\":%d,\"mp3PlayDuration\":%d,\"rereadCnt\":%d,\"collectCnt\":%d,\"autoRecCnt\":%d,\"unbindCnt\":%d,\"acceleratePlayCnt\":%d,\"deceleratePlayCnt\":%d,\"autoPowerOffCnt\":%d}",
                    rtRecCnt, offRecCnt, recTotalDuration, lowPowerOffCnt, uDiskCnt, earphoneCnt, recUploadCnt,
                    durationStr == null || durationStr.isEmpty() ? "[]" : durationStr.replace(" ", ""),
                    keyPressStr == null || keyPressStr.isEmpty() ? "[]" : keyPressStr.replace(" ", ""),
                    voicePlayCnt, voicePlayDuration, appClearFsCnt, fotaCnt, mp3PlayCnt, mp3PlayDuration,
                    rereadCnt, collectCnt, autoRecCnt, unbindCnt, acceleratePlayCnt, deceleratePlayCnt, autoPowerOffCnt);
        }

        public void setRtRecCnt(int rtRecCnt) {
            this.rtRecCnt = rtRecCnt;
        }

        public void setRecTotalDuration(long recTotalDuration) {
            this.recTotalDuration = recTotalDuration;
        }

        public void setRecDurationCnt(int[] recDurationCnt) {
            this.recDurationCnt = recDurationCnt;
        }

        public void setOffRecCnt(int offRecCnt) {
            this.offRecCnt = offRecCnt;
        }

        public void setVoicePlayDuration(long voicePlayDuration) {
            this.voicePlayDuration = voicePlayDuration;
        }

        public void setKeyPressCnt(int[] keyPressCnt) {
            this.keyPressCnt = keyPressCnt;
        }

        public void setLowPowerOffCnt(int lowPowerOffCnt) {
            this.lowPowerOffCnt = lowPowerOffCnt;
        }

        public void setMp3PlayDuration(long mp3PlayDuration) {
            this.mp3PlayDuration = mp3PlayDuration;
        }

        public void setUDiskCnt(int uDiskCnt) {
            this.uDiskCnt = uDiskCnt;
        }

        public void setEarphoneCnt(int earphoneCnt) {
            this.earphoneCnt = earphoneCnt;
        }

        public void setRecUploadCnt(int recUploadCnt) {
            this.recUploadCnt = recUploadCnt;
        }

        public void setVoicePlayCnt(int voicePlayCnt) {
            this.voicePlayCnt = voicePlayCnt;
        }

        public void setAppClearFsCnt(int appClearFsCnt) {
            this.appClearFsCnt = appClearFsCnt;
        }

        public void setFotaCnt(int fotaCnt) {
            this.fotaCnt = fotaCnt;
        }

        public void setMp3PlayCnt(int mp3PlayCnt) {
            this.mp3PlayCnt = mp3PlayCnt;
        }

        public void setRereadCnt(int rereadCnt) {
            this.rereadCnt = rereadCnt;
        }

        public void setCollectCnt(int collectCnt) {
            this.collectCnt = collectCnt;
        }

        public void setAutoRecCnt(int autoRecCnt) {
            this.autoRecCnt = autoRecCnt;
        }

        public void setUnbindCnt(int unbindCnt) {
            this.unbindCnt = unbindCnt;
        }

        public void setAcceleratePlayCnt(int acceleratePlayCnt) {
            this.acceleratePlayCnt = acceleratePlayCnt;
        }

        public void setDeceleratePlayCnt(int deceleratePlayCnt) {
            this.deceleratePlayCnt = deceleratePlayCnt;
        }

        public void setAutoPowerOffCnt(int autoPowerOffCnt) {
            this.autoPowerOffCnt = autoPowerOffCnt;
        }

        /**
         * Debug form; here Arrays.toString keeps its spaces, for example [5, 0, 12], unlike in
         * toJson.
         */
        @Override
        public String toString() {
            return "TntStatUserItemBean{" +
                    "rtRecCnt=" + rtRecCnt +
                    ", offRecCnt=" + offRecCnt +
                    ", recTotalDuration=" + recTotalDuration +
                    ", lowPowerOffCnt=" + lowPowerOffCnt +
                    ", uDiskCnt=" + uDiskCnt +
                    ", earphoneCnt=" + earphoneCnt +
                    ", recUploadCnt=" + recUploadCnt +
                    ", recDurationCnt=" + Arrays.toString(recDurationCnt) +
                    ", keyPressCnt=" + Arrays.toString(keyPressCnt) +
                    ", voicePlayCnt=" + voicePlayCnt +
                    ", voicePlayDuration=" + voicePlayDuration +
                    ", appClearFsCnt=" + appClearFsCnt +
                    ", fotaCnt=" + fotaCnt +
                    ", mp3PlayCnt=" + mp3PlayCnt +
                    ", mp3PlayDuration=" + mp3PlayDuration +
                    ", rereadCnt=" + rereadCnt +
                    ", collectCnt=" + collectCnt +
                    ", autoRecCnt=" + autoRecCnt +
                    ", unbindCnt=" + unbindCnt +
                    ", acceleratePlayCnt=" + acceleratePlayCnt +
                    ", deceleratePlayCnt=" + deceleratePlayCnt +
                    ", autoPowerOffCnt=" + autoPowerOffCnt +
                    '}';
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setRtcDay(long rtcDay) {
        this.rtcDay = rtcDay;
    }

    /**
     * Passing null makes toJson leave out the TntStatSetItem key.
     */
    public void setSetItem(SetItemBean setItem) {
        this.setItem = setItem;
    }

    /**
     * Passing null makes toJson leave out the TntStatUserItem key.
     */
    public void setUserItem(UserItemBean userItem) {
        this.userItem = userItem;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Nests the beans' toString output, so this is readable text rather than JSON, and a bean that
     * is not set prints as null.
     */
    @Override
    public String toString() {
        return "Statistics{" +
                "sn='" + sn + '\'' +
                ", ver=" + version +
                ", rtcDay=" + rtcDay +
                ", TntStatUserItem=" + userItem +
                ", TntStatSetItem=" + setItem +
                '}';
    }
}
