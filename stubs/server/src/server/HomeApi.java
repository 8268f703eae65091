package server;

import org.json.JSONArray;

/** The home screen's request: main_page answers the sections stored under "main_page". */
final class HomeApi {
    private HomeApi() {
    }

    static void register(Backend backend) {
        backend.request("main_page", (fields, form) -> new JSONArray(backend.data.getJSONArray("main_page").toString()));
    }
}
