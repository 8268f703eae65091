/*
 * Holder for one city's id, name and postal code, filled through setters with no getters. The
 * postal code is kept as an int.
 */
package app.link;

/**
 * A city of a Regional.
 */
public class RegionalCity {
    private int id;
    private String name;
    private int postalCode;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
