/*
 * Immutable filter of four strings, set once in the constructor and read through getters. Nothing
 * here checks them, so null or empty values pass through exactly as given.
 */
package app.link;

import java.io.Serializable;

/**
 * Search filter of the transaction list. An empty field sends no filter.
 */
public class SearchModel implements Serializable {

    /**
     * All four fields are final, so a new SearchModel is needed to change any filter.
     */
    private final String product, sid, fromDate, toDate;

    public SearchModel(String product, String sid, String fromDate, String toDate) {
        this.product = product;
        this.sid = sid;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public String getProduct() {
        return product;
    }

    public String getSid() {
        return sid;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }
}
