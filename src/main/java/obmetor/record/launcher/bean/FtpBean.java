/*
 * Plain holder with three public string fields: folder, name and path.
 */
package obmetor.record.launcher.bean;

public class FtpBean {

    public String folder;
    public String name;
    public String path;
}
