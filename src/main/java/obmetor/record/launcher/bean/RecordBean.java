/*
 * Serializable holder of public string fields for one record, plus a selection flag that starts as
 * false.
 */
package obmetor.record.launcher.bean;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressLint("ParcelCreator")
public class RecordBean implements Serializable {
    public String name;
    public String time;
    public String type;
    public String path;
    public String state;
    public String size;
    public boolean isselect=false;
}
