package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen's requests: main_page answers the sections stored under "main_page", config the
 * app settings under "config" (as {"results": {...}}, with pin_required from the signed-in user's
 * stored pref_use_pin_trx) and products the catalog under "products".
 */
final class HomeApi {
    private HomeApi() {
    }

    static void register(Backend backend) {
        backend.request("main_page", (fields, form) -> new JSONArray(backend.data.getJSONArray("main_page").toString()));
        backend.request("config", (fields, form) -> {
            JSONObject config = new JSONObject(backend.data.getJSONObject("config").toString());
            JSONObject user = backend.user(form);
            config.put("pin_required", user != null && AccountApi.values(backend, user).optBoolean("pref_use_pin_trx"));
            return new JSONObject().put("results", config);
        });
        backend.request("products", (fields, form) -> new JSONArray(backend.data.getJSONArray("products").toString()));
    }
}
