package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Vouchers, their details, reviews and buyers, and the order endpoint. Data: "products" (the
 * catalog as the app stores it), "vouchers" (each with its own "reviews", "images",
 * "shipping_from"), and the shared top-level "transactions" that orders are added to.
 */
final class ProductApi {
    static final int PER_PAGE = 5;
    static final String[] PUBLIC = {"id", "name", "price", "product_id", "provider_id", "provider_name", "description", "shipping", "weight"};

    private ProductApi() {
    }

    static void register(Backend backend) {
        backend.request("product_details", (fields, form) -> {
            JSONObject voucher = voucher(backend, fields.get("id"));
            if (voucher == null) return new JSONObject().put("success", false).put("message", "Produk tidak ditemukan");
            JSONObject results = publicFields(voucher)
                    .put("shipping_from", voucher.optString("shipping_from", ""))
                    .put("images", voucher.optJSONArray("images") == null ? new JSONArray() : voucher.getJSONArray("images"))
                    .put("total_transactions", buyers(backend, voucher.getInt("id"), null).length())
                    .put("total_reviews", reviews(backend, voucher, null).length());
            return new JSONObject().put("success", true).put("results", results);
        });
        backend.request("voucher_reviews", (fields, form) -> {
            JSONObject voucher = voucher(backend, fields.get("id"));
            if (voucher == null) throw new Backend.Refusal("Produk tidak ditemukan");
            return Backend.page(reviews(backend, voucher, backend.user(form)), page(fields), PER_PAGE);
        });
        backend.request("voucher_transactions", (fields, form) -> {
            JSONObject voucher = voucher(backend, fields.get("id"));
            if (voucher == null) throw new Backend.Refusal("Produk tidak ditemukan");
            return Backend.page(buyers(backend, voucher.getInt("id"), backend.user(form)), page(fields), PER_PAGE);
        });
        // ids come as ",5,9" (home) or a list's string form "[5, 9]": every number in the text
        backend.request("vouchers_by_id", (fields, form) -> {
            JSONArray results = new JSONArray();
            for (String id : fields.getOrDefault("id", "").split("[^0-9]+")) {
                JSONObject voucher = id.isEmpty() ? null : voucher(backend, id);
                if (voucher != null) results.put(publicFields(voucher));
            }
            return new JSONObject().put("success", true).put("results", results);
        });
        backend.endpoint("order", form -> order(backend, form));
    }

    /** Checks the fields the voucher's product requires and adds a pending transaction. */
    static JSONObject order(Backend backend, Map<String, String> form) throws Backend.Refusal, JSONException {
        JSONObject user = backend.requireUser(form);
        JSONObject voucher = voucher(backend, form.get("voucher_id"));
        if (voucher == null) throw new Backend.Refusal("Produk tidak ditemukan");
        JSONObject product = product(backend, voucher.getString("product_id"));
        JSONObject labels = product.getJSONObject("labels");
        String phone = form.getOrDefault("phone", "").trim();
        String customerId = form.getOrDefault("customer_id", "").trim();
        if (product.optBoolean("use_phone_number", true) && phone.isEmpty())
            throw new Backend.Refusal(labels.optString("phone_number", "Nomor HP") + " harus diisi");
        if (labels.has("customer_id") && customerId.isEmpty())
            throw new Backend.Refusal(labels.getString("customer_id") + " harus diisi");
        JSONArray transactions = backend.data.optJSONArray("transactions");
        if (transactions == null) {
            transactions = new JSONArray();
            backend.data.put("transactions", transactions);
        }
        int id = 1000;
        for (int i = 0; i < transactions.length(); i++) {
            id = Math.max(id, transactions.getJSONObject(i).getInt("id"));
        }
        JSONObject transaction = new JSONObject()
                .put("id", id + 1)
                .put("username", user.getString("username"))
                .put("voucher_id", voucher.getInt("id"))
                .put("voucher_name", voucher.getString("name"))
                .put("product_id", voucher.getString("product_id"))
                .put("phone", phone)
                .put("customer_id", customerId)
                .put("price", voucher.getInt("price"))
                .put("status", "pending")
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        transactions.put(transaction);
        return new JSONObject().put("success", true).put("id", id + 1).put("data", transaction.toString());
    }

    static JSONObject voucher(Backend backend, String id) throws JSONException {
        JSONArray vouchers = backend.data.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (String.valueOf(vouchers.getJSONObject(i).getInt("id")).equals(id)) return vouchers.getJSONObject(i);
        }
        return null;
    }

    static JSONObject product(Backend backend, String id) throws JSONException {
        JSONArray products = backend.data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(id)) return products.getJSONObject(i);
        }
        return null;
    }

    static JSONObject publicFields(JSONObject voucher) throws JSONException {
        return new JSONObject(voucher, PUBLIC);
    }

    /** The voucher's reviews, newest first, as the app lists them. */
    static JSONArray reviews(Backend backend, JSONObject voucher, JSONObject viewer) throws JSONException {
        JSONArray reviews = voucher.optJSONArray("reviews");
        JSONArray out = new JSONArray();
        for (int i = reviews == null ? -1 : reviews.length() - 1; i >= 0; i--) {
            JSONObject review = reviews.getJSONObject(i);
            JSONObject author = user(backend, review.getString("username"));
            out.put(new JSONObject()
                    .put("is_user", viewer != null && viewer.getString("username").equals(review.getString("username")))
                    .put("name", author.getString("name"))
                    .put("phone", mask(author.getString("phone")))
                    .put("message", review.getString("message"))
                    .put("date", review.getString("date")));
        }
        return out;
    }

    /** Everyone who bought the voucher (failed transactions left out), newest first. */
    static JSONArray buyers(Backend backend, int voucherId, JSONObject viewer) throws JSONException {
        JSONArray transactions = backend.data.optJSONArray("transactions");
        JSONArray out = new JSONArray();
        for (int i = transactions == null ? -1 : transactions.length() - 1; i >= 0; i--) {
            JSONObject transaction = transactions.getJSONObject(i);
            if (transaction.optInt("voucher_id") != voucherId || "gagal".equals(transaction.optString("status"))) continue;
            JSONObject buyer = user(backend, transaction.getString("username"));
            out.put(new JSONObject()
                    .put("is_user", viewer != null && viewer.getString("username").equals(transaction.getString("username")))
                    .put("name", buyer.getString("name"))
                    .put("phone", mask(transaction.optString("phone")))
                    .put("customer_id", transaction.optString("customer_id"))
                    .put("date", transaction.getString("date")));
        }
        return out;
    }

    static JSONObject user(Backend backend, String username) throws JSONException {
        JSONArray users = backend.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        }
        return new JSONObject().put("name", username).put("phone", "");
    }

    static String mask(String phone) {
        return phone.length() < 8 ? phone : phone.substring(0, 4) + "****" + phone.substring(phone.length() - 4);
    }

    static int page(Map<String, String> fields) {
        return Integer.parseInt(fields.getOrDefault("page", "1"));
    }
}
