/*
 * Sends one GET per call on a new thread and posts the outcome to the main looper: onStart runs at
 * once on the caller's thread, then onSuccess with the body decoded as UTF-8, or onFailure for an
 * IOException.
 */
package com.baidu.ops.appunion.sdk.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET request on a background thread, answered on the main looper.
 */
public class AsyncHttpRequest {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void request(String url, Map<String, String> params, final HttpCallback callback) {
        // Without params the URL goes out unchanged.
        final String target = params == null ? url : appendQuery(url, params);
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = get(target);
                    // Posting keeps the callbacks off the worker thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(body);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private static String appendQuery(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(builder.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not reached in
            // practice.
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Error codes become an IOException and so onFailure, with a message such as HTTP 404.
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response names.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
