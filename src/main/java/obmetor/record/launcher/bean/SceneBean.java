package obmetor.record.launcher.bean;

/**
 * One entry of the server config's SCENES list: id, scene code and display name.
 */
public class SceneBean {
    private int id;
    private String scene;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
