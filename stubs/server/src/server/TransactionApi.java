package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The user's transactions (the shared top-level "transactions" that orders are added to), their
 * details and receipt, payment updates and status syncs; plus "bottom_menu" and each seller's
 * "print_logo".
 */
final class TransactionApi {
    static final int PER_PAGE = 10;

    private TransactionApi() {
    }

    static void register(Backend backend) {
        // newest first; produk matches part of the product id, sid the id or the number,
        // dari_tanggal/ke_tanggal (yyyy-MM-dd) bound the day
        backend.request("transactions", (fields, form) -> {
            String username = backend.requireUser(form).getString("username");
            JSONArray all = backend.data.optJSONArray("transactions");
            JSONArray mine = new JSONArray();
            for (int i = all == null ? -1 : all.length() - 1; i >= 0; i--) {
                JSONObject t = all.getJSONObject(i);
                String day = t.getString("date").substring(0, 10);
                if (!t.getString("username").equals(username)
                        || (fields.containsKey("status") && !t.getString("status").equals(fields.get("status")))
                        || (fields.containsKey("produk") && !t.getString("product_id").contains(fields.get("produk").toLowerCase()))
                        || (fields.containsKey("sid") && !fields.get("sid").equals(String.valueOf(t.getInt("id"))) && !fields.get("sid").equals(t.optString("phone")))
                        || (fields.containsKey("dari_tanggal") && day.compareTo(fields.get("dari_tanggal")) < 0)
                        || (fields.containsKey("ke_tanggal") && day.compareTo(fields.get("ke_tanggal")) > 0)) continue;
                mine.put(t);
            }
            return Backend.page(mine, Integer.parseInt(fields.getOrDefault("page", "1")), PER_PAGE);
        });
        backend.request("transaction_details", (fields, form) -> {
            JSONObject t = transaction(backend, form, fields.get("id"));
            return new JSONObject(t.toString()).put("receipt", receipt(backend, t));
        });
        backend.request("bottom_menu", (fields, form) -> backend.data.getJSONArray("bottom_menu"));
        // the seller's receipt logo, a Base64 PNG ("" when none)
        backend.request("print_logo", (fields, form) ->
                backend.data.getJSONObject("print_logo").optString(backend.requireUser(form).getString("username")));
        backend.endpoint("update-payment", form -> {
            JSONObject t = transaction(backend, form, form.get("id"));
            long paid = Long.parseLong(form.get("paid"));
            t.put("paid", paid).put("payment_status", form.get("status"));
            return new JSONObject().put("success", true)
                    .put("message", "Pembayaran transaksi #" + t.getInt("id") + " sebesar " + paid + " disimpan");
        });
        backend.endpoint("sync-transaction", form -> {
            JSONObject t = transaction(backend, form, form.get("id"));
            t.put("synced_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return new JSONObject().put("success", true)
                    .put("message", "Status transaksi #" + t.getInt("id") + ": " + t.getString("status"));
        });
    }

    /** The logged-in user's transaction with this id; refused when there is none. */
    static JSONObject transaction(Backend backend, Map<String, String> form, String id) throws Backend.Refusal, JSONException {
        String username = backend.requireUser(form).getString("username");
        JSONArray all = backend.data.optJSONArray("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (String.valueOf(t.getInt("id")).equals(id) && t.getString("username").equals(username)) return t;
        }
        throw new Backend.Refusal("Transaksi tidak ditemukan");
    }

    /** What the receipt shows; "{HARGA}" is the price the seller charges, filled in by the app. */
    static JSONObject receipt(Backend backend, JSONObject t) throws JSONException {
        JSONObject voucher = ProductApi.voucher(backend, String.valueOf(t.getInt("voucher_id")));
        JSONArray items = new JSONArray().put(new JSONArray().put("Nomor").put(t.optString("phone")));
        if (!t.optString("customer_id").isEmpty()) items.put(new JSONArray().put("ID Pelanggan").put(t.getString("customer_id")));
        items.put(new JSONArray().put("Harga").put("{HARGA}"));
        return new JSONObject()
                .put("date", t.getString("date"))
                .put("title", voucher != null ? voucher.getString("name") : t.getString("product_id"))
                .put("subtitle", t.getString("status"))
                .put("items", items)
                .put("serial_number", t.optString("sn"))
                .put("serial_number_label", "SN")
                .put("message", "Terima kasih");
    }
}
