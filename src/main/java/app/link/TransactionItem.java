/*
 * Parses one transaction through fromJson and exposes it through getters. Only paidAmount can be
 * changed afterwards. Id, voucher_id, product_id, phone, price, status and date are required, and
 * a missing one throws JSONException. The price is turned into display text by
 * AppSession.formatCurrency while parsing, so it is never kept as a number. The optional fields
 * fall back to "" or 0, and attachment falls back to null.
 */
package app.link;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction of the logged-in user, as the "transactions" and "transaction_details" requests
 * answer it.
 */
public class TransactionItem {

    /** A file the seller attached to the transaction, e.g. a transfer receipt. */
    public static class Attachment {
        public String url;
    }

    private int id, voucherId;
    private String productId, phone, customerId, price, status, date, serialNumber;
    /**
     * Unlike price, the paid amount stays a raw number, and setPaidAmount can replace it after
     * parsing.
     */
    private long paidAmount;
    private Attachment attachment;

    /** The price comes formatted as currency; "paid", "sn" and "attachment" may be missing. */
    public static TransactionItem fromJson(Context context, JSONObject json) throws JSONException {
        TransactionItem item = new TransactionItem();
        item.id = json.getInt("id");
        item.voucherId = json.getInt("voucher_id");
        item.productId = json.getString("product_id");
        item.phone = json.getString("phone");
        // optString gives "" when the transaction has no customer id.
        item.customerId = json.optString("customer_id");
        // Read with getLong, so the price must be numeric and any fraction is dropped before
        // formatting.
        item.price = AppSession.getInstance(context).formatCurrency(json.getLong("price"));
        item.status = json.getString("status");
        item.date = json.getString("date");
        item.serialNumber = json.optString("sn");
        // optLong gives 0 when "paid" is missing.
        item.paidAmount = json.optLong("paid");
        JSONObject attachment = json.optJSONObject("attachment");
        // Attachment stays null when absent, so callers of getAttachment must check for null. A
        // present attachment without "url" throws.
        if (attachment != null) {
            item.attachment = new Attachment();
            item.attachment.url = attachment.getString("url");
        }
        return item;
    }

    public int getId() {
        return id;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPhone() {
        return phone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getPrice() {
        return price;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(long paidAmount) {
        this.paidAmount = paidAmount;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}
