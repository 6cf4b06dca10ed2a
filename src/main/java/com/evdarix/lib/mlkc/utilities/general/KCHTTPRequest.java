/*
 * Collects a method, URL, headers, body and listener for one HTTP request, then start hands the
 * work to a shared thread pool. There perform opens an HttpURLConnection, sends the headers and an
 * optional UTF-8 body, and reads the response as UTF-8 text. The outcome reaches the listener on
 * that pool thread, so a caller that touches the UI must switch threads itself. The fields are
 * read by the worker without synchronization, so they should be set before start. Each start opens
 * a new connection.
 */
package com.evdarix.lib.mlkc.utilities.general;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One asynchronous HTTP request whose body is read as text. The listener is called on a
 * background thread: onSuccess for a 2xx status, onFailure with the HTTP status (or 0 when no
 * response came back) otherwise.
 */
public class KCHTTPRequest {

    public enum Method {
        GET,
        POST
    }

    public interface Listener {
        void onFailure(@NonNull Error error);

        void onSuccess(@NonNull Response response);
    }

    /**
     * code holds the HTTP status, or 0 when the request failed before any status arrived.
     */
    public static class Error {
        public int code;
        public String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static class Response {
        public String text;

        public Response(String text) {
            this.text = text;
        }
    }

    /**
     * Applies separately to connecting and to each read. A slow but steady response is not cut off
     * after 30 seconds in total.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    /**
     * A cached pool starts threads on demand and reuses idle ones. It puts no limit on how many
     * requests run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    @NonNull
    private final Context context;
    @NonNull
    private final Method method;
    @NonNull
    private final String url;
    @NonNull
    private final Map<String, String> headers = new LinkedHashMap<>();
    @Nullable
    private String body;
    @Nullable
    private Listener listener;

    public KCHTTPRequest(@NonNull Context context, @NonNull Method method, @NonNull String url) {
        // Keeping the application context means a request waiting on the pool does not hold an
        // Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.method = method;
        this.url = url;
    }

    public void addHeader(@NonNull String name, @NonNull String value) {
        // LinkedHashMap sends headers in the order they were added. Adding the same name again
        // replaces the earlier value.
        headers.put(name, value);
    }

    public void setBody(@Nullable String body) {
        this.body = body;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void start() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    private void perform() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The body is skipped for GET, because turning on output would make HttpURLConnection
            // send the request as POST.
            if (body != null && method != Method.GET) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Fixed-length mode sends a Content-Length header and streams without buffering.
                // The bytes written must match bytes.length exactly, which they do here.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            // getResponseCode sends the request if it has not gone out yet. It throws IOException
            // when no response comes back, which leads to the code 0 path below.
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                String text = read(connection.getInputStream());
                if (listener != null) {
                    listener.onSuccess(new Response(text));
                }
            } else {
                // The status text can be null, so a fallback such as "HTTP 404" is built from the
                // code.
                String message = connection.getResponseMessage();
                if (listener != null) {
                    listener.onFailure(new Error(status, message != null ? message : "HTTP " + status));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onFailure(new Error(0, e.toString()));
            }
        } finally {
            if (connection != null) {
                // Runs on every path, including failures, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    @NonNull
    private static String read(@Nullable InputStream in) throws IOException {
        // A null stream gives an empty body rather than an exception.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The response is read in 8 KB chunks and decoded only once all bytes are in. A
            // multi-byte UTF-8 character split across two chunks therefore stays intact.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
