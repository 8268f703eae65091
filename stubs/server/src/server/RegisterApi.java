package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Registration: register-terms (the rules a new account must meet), pre-register (checks a
 * one-time code sent for a phone number or email) and register (creates the user with a welcome
 * notification).
 */
final class RegisterApi {
    static final int USERNAME_MIN = 4, USERNAME_MAX = 32, PASSWORD_MIN = 6, PASSWORD_MAX = 32;

    private RegisterApi() {
    }

    static void register(Backend backend) {
        backend.endpoint("register-terms", form -> new JSONObject().put("success", true)
                .put("results", new JSONObject()
                        .put("username_length", new JSONArray().put(USERNAME_MIN).put(USERNAME_MAX))
                        .put("password_length", new JSONArray().put(PASSWORD_MIN).put(PASSWORD_MAX))));
        backend.endpoint("pre-register", form -> preRegister(backend, form));
        backend.endpoint("register", form -> register(backend, form));
    }

    /** A code is valid while "register_otp" holds {id, token, code} for the posted phone or email. */
    private static JSONObject preRegister(Backend backend, Map<String, String> form) throws Exception {
        String key = form.containsKey("phone") ? "phone" : "email";
        String id = form.getOrDefault(key, "");
        JSONArray pending = backend.data.optJSONArray("register_otp");
        for (int i = 0; pending != null && i < pending.length(); i++) {
            JSONObject otp = pending.getJSONObject(i);
            if (otp.getString("id").equals(id) && otp.getString("token").equals(form.get("token"))
                    && otp.getString("code").equals(form.get("code"))) {
                pending.remove(i);
                return new JSONObject().put("success", true)
                        .put("results", new JSONObject().put("token", UUID.randomUUID().toString()).put(key, id));
            }
        }
        throw new Backend.Refusal("Kode OTP salah");
    }

    private static JSONObject register(Backend backend, Map<String, String> form) throws Exception {
        String username = form.getOrDefault("username", "");
        String email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", "");
        if (username.length() < USERNAME_MIN || username.length() > USERNAME_MAX) {
            throw new Backend.Refusal("Username harus 4 sampai 32 karakter");
        }
        if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) {
            throw new Backend.Refusal("Password harus 6 sampai 32 karakter");
        }
        if (email.isEmpty()) throw new Backend.Refusal("Email wajib diisi");
        if (form.getOrDefault("phone", "").isEmpty()) throw new Backend.Refusal("Nomor HP wajib diisi");
        JSONArray users = backend.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equalsIgnoreCase(username)) {
                throw new Backend.Refusal("Username " + username + " sudah digunakan");
            }
            if (user.optString("email").equalsIgnoreCase(email)) {
                throw new Backend.Refusal("Email " + email + " sudah terdaftar");
            }
        }
        users.put(new JSONObject().put("username", username).put("token", UUID.randomUUID().toString())
                .put("password", password).put("pin", form.getOrDefault("pin", "")).put("name", username)
                .put("email", email).put("phone", form.get("phone")).put("address", form.getOrDefault("address", ""))
                .put("ref", form.getOrDefault("ref", "")).put("balance", 0));
        backend.data.getJSONObject("notifications").put(username, new JSONArray().put(new JSONObject().put("id", 1)
                .put("status", 1).put("title", "Selamat bergabung").put("message", "Akun " + username + " siap dipakai.")
                .put("link", "/faq").put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))));
        return new JSONObject().put("success", true).put("message", "Pendaftaran berhasil");
    }
}
