package app.link;

import java.util.ArrayList;

/**
 * A region of the "regional" list with its cities.
 */
public class Regional {
    private int id;
    private String name;
    private ArrayList<RegionalCity> cities;

    public void e(int id) {
        this.id = id;
    }

    public void f(String name) {
        this.name = name;
    }

    public void d(ArrayList<RegionalCity> cities) {
        this.cities = cities;
    }
}
