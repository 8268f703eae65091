package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The account and its settings: the "login" endpoint, "account" and "account_details" (get),
 * "settings" (get/set), the "update-security" and "change-pin" endpoints. Per-user values live in data "settings.values"
 * keyed by username; the server-defined categories in "settings.categories".
 */
final class AccountApi {
    private AccountApi() {
    }

    static void register(Backend backend) {
        backend.endpoint("login", form -> {
            JSONArray users = backend.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!user.getString("username").equals(form.get("username"))) continue;
                if (!user.getString("password").equals(form.get("password"))) throw new Backend.Refusal("Password salah");
                return new JSONObject().put("success", true).put("token", user.getString("token"));
            }
            throw new Backend.Refusal("Username tidak terdaftar");
        });
        backend.request("account", (fields, form) -> {
            JSONObject user = backend.requireUser(form);
            return new JSONObject().put("results", new JSONObject()
                    .put("username", user.getString("username"))
                    .put("name", user.getString("name"))
                    .put("email", user.getString("email"))
                    .put("phone", user.getString("phone"))
                    .put("balance", user.getLong("balance")));
        });
        backend.request("account_details", (fields, form) -> {
            JSONObject user = backend.requireUser(form);
            JSONObject values = values(backend, user);
            return new JSONObject().put("results", new JSONObject()
                    .put("username", user.getString("username"))
                    .put("name", user.getString("name"))
                    .put("security", new JSONObject()
                            .put("otp", values.optString("otp", "none"))
                            .put("login_notify", values.optBoolean("login_notify"))
                            .put("order_verify", values.optBoolean("order_verify"))));
        });
        backend.request("settings", (fields, form) -> {
            JSONObject user = backend.requireUser(form);
            if ("set".equals(fields.get("action"))) {
                return set(backend, user, fields);
            }
            return new JSONObject().put("success", true).put("results", screen(backend, user));
        });
        backend.endpoint("update-security", form -> {
            JSONObject user = backend.requireUser(form);
            if (form.containsKey("pin")) checkPin(user, form.get("pin"));
            values(backend, user)
                    .put("otp", form.get("otp"))
                    .put("login_notify", "1".equals(form.get("login_notify")))
                    .put("order_verify", "yes".equals(form.get("password_verify")));
            return new JSONObject().put("success", true).put("message", "Keamanan akun diperbarui");
        });
        backend.endpoint("change-pin", form -> {
            JSONObject user = backend.requireUser(form);
            checkPin(user, form.get("pin"));
            String newPin = form.getOrDefault("new_pin", "");
            if (!newPin.matches("\\d{4,6}")) throw new Backend.Refusal("PIN baru harus 4 sampai 6 angka");
            user.put("pin", newPin);
            return new JSONObject().put("success", true).put("message", "PIN berhasil diubah");
        });
    }

    private static void checkPin(JSONObject user, String pin) throws Backend.Refusal, JSONException {
        if (!user.getString("pin").equals(pin)) throw new Backend.Refusal("PIN yang Anda masukkan salah");
    }

    /** The user's stored values, created empty on first use. */
    static JSONObject values(Backend backend, JSONObject user) throws JSONException {
        JSONObject all = backend.data.getJSONObject("settings").getJSONObject("values");
        if (!all.has(user.getString("username"))) all.put(user.getString("username"), new JSONObject());
        return all.getJSONObject(user.getString("username"));
    }

    /** The built-in category names, then each server category with the user's values as defaultValue. */
    private static JSONArray screen(Backend backend, JSONObject user) throws JSONException {
        JSONObject values = values(backend, user);
        JSONArray screen = new JSONArray().put("display").put("pin").put("print").put("security");
        JSONArray categories = backend.data.getJSONObject("settings").getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
            JSONArray items = category.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (item.has("key") && values.has(item.getString("key"))) {
                    item.put("defaultValue", values.get(item.getString("key")));
                }
            }
            screen.put(category);
        }
        return screen;
    }

    private static JSONObject item(Backend backend, String key) throws JSONException {
        JSONArray categories = backend.data.getJSONObject("settings").getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (key.equals(items.getJSONObject(j).optString("key"))) return items.getJSONObject(j);
            }
        }
        return null;
    }

    /**
     * Stores one value. The PIN switches of the app and server items with pinVerification need the
     * right PIN; a wrong one answers the settings block with success false and a message.
     */
    private static JSONObject set(Backend backend, JSONObject user, Map<String, String> fields) throws JSONException {
        String key = fields.getOrDefault("key", "");
        String value = fields.getOrDefault("value", "");
        JSONObject item = item(backend, key);
        boolean pinSwitch = key.equals("pref_use_pin_app") || key.equals("pref_use_pin_trx");
        if (item == null && !pinSwitch) {
            return new JSONObject().put("success", false).put("message", "Pengaturan tidak dikenal: " + key);
        }
        if ((pinSwitch || item.optBoolean("pinVerification")) && !user.getString("pin").equals(fields.get("pin"))) {
            return new JSONObject().put("success", false).put("message", "PIN yang Anda masukkan salah");
        }
        String type = pinSwitch ? "" : item.getString("type");
        Object stored = pinSwitch ? (Object) value.equals("1")
                : type.equals("switch") || type.equals("checkbox") ? (Object) Boolean.parseBoolean(value) : value;
        values(backend, user).put(key, stored);
        JSONObject answer = new JSONObject().put("success", true).put("message", "Pengaturan disimpan");
        if ("1".equals(fields.get("refresh"))) answer.put("results", screen(backend, user));
        return answer;
    }
}
