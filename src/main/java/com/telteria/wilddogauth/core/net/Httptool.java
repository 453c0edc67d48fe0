/*
 * Issues blocking HTTP calls. get and postWithPayload shape the request, then hand it to request.
 * request opens the connection, writes any body and reads the reply from the stream that fits the
 * status. It then sorts the outcome into exactly one callback call. No state is shared between
 * calls.
 */
package com.telteria.wilddogauth.core.net;

import android.text.TextUtils;

import com.telteria.wilddogauth.core.callback.TelteriaValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls to the auth server. Each call runs on the calling thread and answers through the
 * callback: a 2xx JSON reply goes to onSuccess; an HTTP error, a reply carrying "error"
 * ({"error":{"code":..,"message":..}}) or a failed connection goes to onFailed(code, message).
 */
public class Httptool {

    /**
     * errCode when no reply was received.
     */
    private static final int NETWORK_ERROR = -1;

    /**
     * Connect and read each wait up to 15 s, so a stalled call can block for about 30 s before it
     * fails with NETWORK_ERROR.
     */
    private static final int TIMEOUT_MS = 15000;

    private Httptool() {
    }

    /**
     * POSTs the params as a JSON object.
     */
    public static void postWithPayload(String url, Map params, TelteriaValueCallback<JSONObject> callback) {
        // A null map is sent as the body "{}".
        String body = new JSONObject(params == null ? new HashMap() : params).toString();
        request("POST", url, body, callback);
    }

    /**
     * GETs with the params as the query string.
     */
    public static void get(String url, Map params, TelteriaValueCallback<JSONObject> callback) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            try {
                for (Object entry : params.entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    sb.append(separator)
                            .append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    separator = '&';
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset the platform must support, so this branch is not expected to
                // run.
                throw new IllegalStateException(e);
            }
        }
        request("GET", sb.toString(), null, callback);
    }

    private static void request(String method, String url, String body, TelteriaValueCallback<JSONObject> callback) {
        int status;
        String statusMessage;
        String text;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so multi-byte text
                // gets a correct Content-Length and the body streams without buffering.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            status = connection.getResponseCode();
            statusMessage = connection.getResponseMessage();
            // Replies with status 400 or above carry their body on the error stream, since
            // getInputStream throws for them. readAll turns a null stream into "".
            text = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (IOException e) {
            // Any I/O failure, including a timeout or a malformed URL, reports -1 with the
            // exception text; the finally block still disconnects.
            callback.onFailed(NETWORK_ERROR, "Network error: " + e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        JSONObject json = null;
        try {
            // An empty or non-JSON body leaves json null.
            json = new JSONObject(text);
        } catch (JSONException e) {
            // not JSON: reported below
        }
        boolean success = status >= 200 && status < 300;
        // A 2xx reply still fails if it is not JSON or if it holds an "error" key.
        if (success && json != null && !json.has("error")) {
            callback.onSuccess(json);
            return;
        }
        int code = status;
        String message = null;
        // optJSONObject gives null when "error" is missing or is not an object, for example
        // "error":"text".
        JSONObject error = json == null ? null : json.optJSONObject("error");
        if (error != null) {
            // The server's code replaces the HTTP status; if the code is missing, the status is
            // kept.
            code = error.optInt("code", status);
            message = error.optString("message");
        }
        // optString returns "" for a missing message, which is why emptiness is tested. A usable
        // 2xx reply never reaches this point, so a 2xx here reports the raw text. Anything else
        // reads like "HTTP 401 Unauthorized".
        if (TextUtils.isEmpty(message)) {
            message = success ? "Invalid reply: " + text : "HTTP " + status + " " + statusMessage;
        }
        callback.onFailed(code, message);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes the whole body as UTF-8 whatever charset the reply declares, and closes the
            // stream even if reading fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
