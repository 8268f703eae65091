/*
 * Parses a receipt once through fromJson and then exposes it read-only through getters. "date",
 * "title" and "items" are required and throw JSONException when missing. "subtitle",
 * "serial_number", "serial_number_label" and "message" become "" when absent. The items keep the
 * server's order as two-element label/value arrays.
 */
package app.link;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The receipt of a transaction ("receipt" of the transaction_details answer): date, title,
 * subtitle, [label, value] items (a value may hold "{HARGA}"), serial number and message.
 */
public class TransactionDetails implements Serializable {
    private String date;
    private String title;
    private String subtitle;
    /**
     * Final and filled only by fromJson. getItems returns this same list, so a caller's changes
     * alter the receipt itself.
     */
    private final ArrayList<String[]> items = new ArrayList<>();
    private String serialNumber;
    private String serialNumberLabel;
    private String message;

    public static TransactionDetails fromJson(JSONObject json) throws JSONException {
        TransactionDetails details = new TransactionDetails();
        details.date = json.getString("date");
        details.title = json.getString("title");
        details.subtitle = json.optString("subtitle");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // Each item must be a JSON array with at least two elements, and only the first two
            // are kept. For example, ["Harga","{HARGA}"] becomes {"Harga","{HARGA}"}, while a
            // one-element array throws.
            details.items.add(new String[]{items.getJSONArray(i).getString(0), items.getJSONArray(i).getString(1)});
        }
        // optString yields "" when absent, so an empty serial number or label means the receipt
        // has none.
        details.serialNumber = json.optString("serial_number");
        details.serialNumberLabel = json.optString("serial_number_label");
        details.message = json.optString("message");
        return details;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<String[]> getItems() {
        return items;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSerialNumberLabel() {
        return serialNumberLabel;
    }

    public String getMessage() {
        return message;
    }
}
