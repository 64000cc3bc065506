/*
 * Mutable holder for a text string and a reading flag; txt starts as null and the flag as false.
 */
package obmetor.record.launcher.bean;

public class RecordFileBean {
    boolean isReading;

    public String getTxt() {
        return txt;
    }

    public boolean isReading() {
        return isReading;
    }



    String txt;

    public void setReading(boolean reading) {
        isReading = reading;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }
}
