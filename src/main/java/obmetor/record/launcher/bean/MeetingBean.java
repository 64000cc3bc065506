/*
 * Holds one saved recording session as nine String properties. The getters and setters are plain
 * and do no checks, so any property may be null. Being Serializable lets a whole instance travel
 * in an Intent extra. TranslateActivity fills one and hands it to MeetingDao.insert.
 */
package obmetor.record.launcher.bean;

import java.io.Serializable;

/**
 * One row of the Record table (see DatabaseHelper); passed between screens as extra "meetingbean".
 */
public class MeetingBean implements Serializable {
    /**
     * TranslateActivity stores "translate" here for its sessions.
     */
    private String type;
    /**
     * In TranslateActivity this and englishtext are Gson JSON arrays of equal length, and index i
     * of each belongs to the same sentence.
     */
    private String chinesetext;
    private String englishtext;
    private String title;
    /**
     * Full path of the session's .pcm audio file, built from the record directory and the time
     * stamp.
     */
    private String path;
    /**
     * The yyyyMMddHHmmss stamp that also names the session's .pcm and .txt files.
     */
    private String time;
    private String fileid;
    /**
     * Kept as a String; TranslateActivity writes "0" here and "5" into status.
     */
    private String isedit;
    private String status;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChinesetext() {
        return chinesetext;
    }

    public void setChinesetext(String chinesetext) {
        this.chinesetext = chinesetext;
    }

    public String getEnglishtext() {
        return englishtext;
    }

    public void setEnglishtext(String englishtext) {
        this.englishtext = englishtext;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getIsedit() {
        return isedit;
    }

    public void setIsedit(String isedit) {
        this.isedit = isedit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
