package app.link;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One item of a menu page: its title, icon and the link it opens.
 */
public class MenuModel implements Serializable {
    private String title;
    private String icon;
    private String link;

    /** Reads {"title", "icon", "link"}. */
    public static MenuModel fromJson(JSONObject json) {
        MenuModel model = new MenuModel();
        model.title = json.optString("title");
        model.icon = json.optString("icon");
        model.link = json.optString("link");
        return model;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }
}
