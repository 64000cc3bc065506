/*
 * Mutable holder for four strings: start time, end time, text and speaker. Each setter stores its
 * value as given, with no parsing or check, and every field starts as null.
 */
package obmetor.record.launcher.bean;

public class AudiosectionBean {
    String starttime;
    String endtime;
    String txt;
    String speaker;

    public String getEndtime() {
        return endtime;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getTxt() {
        return txt;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }
}
