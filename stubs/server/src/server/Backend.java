/*
 * Server replacement: a stand-in for the app's backend, which can't be had. Plain JDK HttpServer on a
 * free loopback port, state in memory, seeded from stubs/server/data.json. start() points the hidden
 * base URL (system property BASE_URL_PROPERTY, read by the r8.TextCodec stand-in) at it.
 *
 * POST /api/v2/get answers every requests[...] entry of the form: "requests[N]=name" asks for name
 * with no fields, "requests[name][field]=value" asks for name with fields. Each answer goes into the
 * reply under the request's name, beside a top-level success flag. Other paths (register, ...) are
 * endpoints that answer their own JSON.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class Backend {
    public static final String BASE_URL_PROPERTY = "d1b6660afd413a8b";

    /** One named request of the "get" endpoint. Throw Refusal to answer success:false. */
    public interface Request {
        Object answer(Map<String, String> fields, Map<String, String> form) throws Exception;
    }

    /** A whole endpoint such as "register": answers its own JSON object. */
    public interface Endpoint {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    /** A refusal with the message the app shows. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    public final JSONObject data;
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private HttpServer http;

    public Backend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        AccountApi.register(this);
        HomeApi.register(this);
        ProductApi.register(this);
        TransactionApi.register(this);
        NotificationApi.register(this);
        RegisterApi.register(this);
    }

    public void request(String name, Request request) {
        requests.put(name, request);
    }

    public void endpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts on a free loopback port and points the app's base URL at it. */
    public static Backend start() throws IOException, JSONException {
        Backend backend = new Backend();
        backend.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.http.createContext("/", backend::serve);
        backend.http.start();
        System.setProperty(BASE_URL_PROPERTY, backend.baseUrl());
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The user named by auth_username whose token matches auth_token, or null. */
    public JSONObject user(Map<String, String> form) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(form.get("auth_username"))
                    && user.getString("token").equals(form.get("auth_token"))) {
                return user;
            }
        }
        return null;
    }

    /** As user(form), but refuses when nobody is logged in. */
    public JSONObject requireUser(Map<String, String> form) throws Refusal, JSONException {
        JSONObject user = user(form);
        if (user == null) throw new Refusal("Sesi login tidak valid, silakan login ulang");
        return user;
    }

    /** The page (1-based, size perPage) of items, as {pages, results}. */
    public static JSONObject page(JSONArray items, int page, int perPage) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < items.length() && i < page * perPage; i++) {
            results.put(items.get(i));
        }
        int pages = (items.length() + perPage - 1) / perPage;
        return new JSONObject().put("pages", pages).put("results", results);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    JSONObject answer(String path, Map<String, String> form) {
        try {
            if (path.equals("get")) return answerGet(form);
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) return refuse("Halaman tidak ditemukan: " + path);
            return endpoint.answer(form);
        } catch (Refusal refusal) {
            return refuse(refusal.getMessage());
        } catch (Exception e) {
            return refuse("Server error: " + e);
        }
    }

    private JSONObject answerGet(Map<String, String> form) throws Exception {
        Map<String, Map<String, String>> asked = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("requests[")) continue;
            int close = key.indexOf(']');
            String first = key.substring(9, close);
            if (first.matches("\\d+")) {
                asked.computeIfAbsent(entry.getValue(), k -> new LinkedHashMap<>());
            } else {
                Map<String, String> fields = asked.computeIfAbsent(first, k -> new LinkedHashMap<>());
                if (key.length() > close + 2) {
                    fields.put(key.substring(close + 2, key.length() - 1), entry.getValue());
                }
            }
        }
        JSONObject reply = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> entry : asked.entrySet()) {
            Request request = requests.get(entry.getKey());
            if (request == null) continue;
            try {
                reply.put(entry.getKey(), request.answer(entry.getValue(), form));
            } catch (Refusal refusal) {
                return refuse(refusal.getMessage());
            }
        }
        return reply;
    }

    static JSONObject refuse(String message) {
        Map<String, Object> refusal = new LinkedHashMap<>();
        refusal.put("success", false);
        refusal.put("message", message);
        return new JSONObject(refusal);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm(query == null ? body : query + "&" + body);
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v2/?", "");
        byte[] out = answer(path, form).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
