package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications of the logged-in user ("notifications": {username: [...]}), paged and filtered by
 * status, and marking one read; menu tab pages ("menu_tab_pages": {id: {title, tabs}}).
 */
final class NotificationApi {
    static final int PER_PAGE = 10;

    private NotificationApi() {
    }

    static void register(Backend backend) {
        backend.request("notifications", (fields, form) -> {
            String username = backend.requireUser(form).getString("username");
            int status = Integer.parseInt(fields.get("status"));
            JSONArray all = backend.data.getJSONObject("notifications").optJSONArray(username);
            JSONArray items = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                if (n.getInt("status") != status) continue;
                items.put(new JSONObject()
                        .put("id", n.getInt("id"))
                        .put("title", n.getString("title"))
                        .put("message", n.getString("message"))
                        .put("link", n.optString("link"))
                        .put("date", n.getString("date"))
                        .put("is_already_read", n.optBoolean("read"))
                        .put("is_feedback", n.optBoolean("feedback"))
                        .put("is_for_admin", n.optBoolean("for_admin")));
            }
            return Backend.page(items, Integer.parseInt(fields.get("page")), PER_PAGE);
        });
        backend.endpoint("notifications-mark-as-read", form -> {
            String username = backend.requireUser(form).getString("username");
            JSONArray all = backend.data.getJSONObject("notifications").optJSONArray(username);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                if (String.valueOf(n.getInt("id")).equals(form.get("id"))) {
                    n.put("read", true);
                    return new JSONObject().put("success", true);
                }
            }
            throw new Backend.Refusal("Notifikasi tidak ditemukan");
        });
        backend.request("menu_tab_page", (fields, form) -> {
            JSONObject page = backend.data.getJSONObject("menu_tab_pages").optJSONObject(String.valueOf(fields.get("id")));
            if (page == null) throw new Backend.Refusal("Halaman tidak ditemukan");
            return page;
        });
    }
}
