/*
 * Parses one voucher through fromJson into a read-only, Serializable object. The id, name, price
 * and product_id are required. The provider, shipping and weight fields are optional and default
 * to 0 or "". The price is read as a double and stored as text from AppSession.formatCurrency, so
 * getPrice returns display text rather than a number.
 */
package app.link;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A voucher (one variant of a product), as the server's vouchers_by_id and product_details answers
 * and AppSession's saved vouchers hold it. The price is kept formatted as currency.
 */
public class VoucherParser implements Serializable {
    private int id;
    private String name;
    private String price;
    private String productId;
    private int providerId;
    private String providerName;
    /**
     * Stays 0 when the voucher's JSON has no "shipping" or "weight".
     */
    private int shipping;
    private int weight;

    public static VoucherParser fromJson(Context context, JSONObject json) throws JSONException {
        VoucherParser voucher = new VoucherParser();
        voucher.id = json.getInt("id");
        voucher.name = json.getString("name");
        // Read with getDouble, so a fractional price is kept for formatting, unlike
        // TransactionItem, which reads its price with getLong.
        voucher.price = AppSession.getInstance(context).formatCurrency(json.getDouble("price"));
        voucher.productId = json.getString("product_id");
        // optInt yields 0 and optString yields "" when the provider is missing, so a 0 id or an
        // empty name means no provider was given.
        voucher.providerId = json.optInt("provider_id");
        voucher.providerName = json.optString("provider_name");
        voucher.shipping = json.optInt("shipping");
        voucher.weight = json.optInt("weight");
        return voucher;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getShipping() {
        return shipping;
    }

    /** In grams. */
    public int getWeight() {
        return weight;
    }
}
