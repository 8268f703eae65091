package app.link;

/**
 * A city of a Regional.
 */
public class RegionalCity {
    private int id;
    private String name;
    private int postalCode;

    public void c(int id) {
        this.id = id;
    }

    public void d(String name) {
        this.name = name;
    }

    public void e(int postalCode) {
        this.postalCode = postalCode;
    }
}
