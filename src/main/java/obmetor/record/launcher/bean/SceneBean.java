package obmetor.record.launcher.bean;

/**
 * One entry of the server config's SCENES list: id, scene code and display name.
 */
public class SceneBean {
    private int id;
    private String sceene;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSceene() {
        return sceene;
    }

    public void setSceene(String sceene) {
        this.sceene = sceene;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
