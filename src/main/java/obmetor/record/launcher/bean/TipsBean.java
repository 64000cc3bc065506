package obmetor.record.launcher.bean;

/**
 * One help entry: its id (passed on as extra "position") and its text.
 */
public class TipsBean {
    private int id;
    private String title;

    public TipsBean(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
