package app.link;

import java.io.Serializable;

/**
 * How a menu tab lays out its items in grid mode.
 */
public class MenuOptions implements Serializable {
    private final int columnCount;

    public MenuOptions(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }
}
