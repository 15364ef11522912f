/*
 * Reads the integer count field of the answer and hands it to an optional listener. The endpoint
 * URL comes from the caller, and the bearer header comes from the parent class.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import org.json.JSONObject;

/**
 * The number of messages in the signed-in user's inbox: GET {inbox_count_url}?app_id=..&device_id=..
 * with the bearer token.
 */
public class OrganizationInboxCountRequest extends OrganizationBearerRequest {
    private final Listener<Integer> listener;

    private OrganizationInboxCountRequest(Builder builder) {
        // The separator depends on the given URL: "/inbox" gets "?app_id=", while "/inbox?v=2"
        // gets "&app_id=". A null URL throws NullPointerException at contains.
        super(builder.url + (builder.url.contains("?") ? "&" : "?") + "app_id=" + Uri.encode(builder.appId)
                + "&device_id=" + Uri.encode(builder.deviceId), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        // getInt throws if count is missing or not a number, which fails the request.
        return response.getInt("count");
    }

    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            // A null listener is allowed; the count is then dropped.
            listener.onResponse((Integer) result);
        }
    }

    public static class Builder {
        private String url;
        private String appId;
        private String deviceId;
        private Listener<Integer> listener;
        private ErrorListener errorListener;

        /**
         * May already carry a query string; the constructor then appends with "&".
         */
        public Builder setURL(String url) {
            this.url = url;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setListener(Listener<Integer> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public OrganizationInboxCountRequest build() {
            return new OrganizationInboxCountRequest(this);
        }
    }
}
