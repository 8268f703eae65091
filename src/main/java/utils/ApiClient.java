package utils;

import android.app.Activity;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form parameters to the app's API. The request runs on a background thread and the answer
 * is handed to the callback on the main thread.
 */
public class ApiClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler handler;

    public interface ApiCallback {
        void onSuccess(String response);

        void onError(String message);
    }

    public ApiClient(Activity activity) {
        this.handler = new Handler(activity.getMainLooper());
    }

    public void post(String url, Map<String, String> params, ApiCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    handler.post(() -> callback.onError("HTTP " + code));
                    return;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) data.write(buffer, 0, n);
                }
                connection.disconnect();
                String response = new String(data.toByteArray(), StandardCharsets.UTF_8);
                handler.post(() -> callback.onSuccess(response));
            } catch (IOException e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                handler.post(() -> callback.onError(message));
            }
        });
    }
}
