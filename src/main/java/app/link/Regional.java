package app.link;

import java.util.ArrayList;

/**
 * A region of the "regional" list with its cities.
 */
public class Regional {
    private int id;
    private String name;
    private ArrayList<RegionalCity> cities;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCities(ArrayList<RegionalCity> cities) {
        this.cities = cities;
    }
}
