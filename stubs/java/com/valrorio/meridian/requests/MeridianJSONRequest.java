/*
 * Stand-in for the Meridian SDK's JSON request (the SDK itself can't be had).
 * An HTTP request to an absolute URL, or to a path resolved against
 * Meridian.getShared().getAPIBaseUri(); the answer is parsed as a JSON object by the subclass.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.Meridian;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public abstract class MeridianJSONRequest extends MeridianRequest {

    /** An answer outside 2xx. */
    public static class HttpException extends IOException {
        public HttpException(int statusCode, String message) {
            super("HTTP " + statusCode + ": " + message);
        }
    }

    private final String url;

    /** @param url an absolute http(s) URL, or a path relative to the API base URI */
    protected MeridianJSONRequest(String url, ErrorListener errorListener) {
        super(errorListener);
        this.url = url;
    }

    protected String getMethod() {
        return "GET";
    }

    protected Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /** A request body (sent when non-null), of type {@link #getContentType()}. */
    protected String getBody() {
        return null;
    }

    protected String getContentType() {
        return "application/json";
    }

    /** Runs on a background thread. An empty answer arrives as an empty object, a JSON array as {"results": [...]}. */
    protected abstract Object parseResponse(JSONObject response) throws Exception;

    public String getURL() {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = Meridian.getShared().getAPIBaseUri().toString();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    @Override
    protected Object execute() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getURL()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(getMethod());
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            String body = getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", getContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : read(in);
            if (status < 200 || status >= 300) {
                throw new HttpException(status, text);
            }
            text = text.trim();
            JSONObject json;
            if (text.isEmpty()) {
                json = new JSONObject();
            } else if (text.startsWith("[")) {
                json = new JSONObject().put("results", new JSONArray(text));
            } else {
                json = new JSONObject(text);
            }
            return parseResponse(json);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
