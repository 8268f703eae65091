package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen's requests: main_page answers the sections stored under "main_page", config the
 * app settings under "config" (as {"results": {...}}) and products the catalog under "products".
 */
final class HomeApi {
    private HomeApi() {
    }

    static void register(Backend backend) {
        backend.request("main_page", (fields, form) -> new JSONArray(backend.data.getJSONArray("main_page").toString()));
        backend.request("config", (fields, form) -> new JSONObject().put("results", new JSONObject(backend.data.getJSONObject("config").toString())));
        backend.request("products", (fields, form) -> new JSONArray(backend.data.getJSONArray("products").toString()));
    }
}
