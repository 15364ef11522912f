/*
 * Fetches the signed-in user's details from a URL the caller supplies, through the bearer base
 * class, and hands them to a listener as a UserInfo. The builder collects the URL and both
 * listeners. build passes the URL and the error listener to the base, and this class keeps the
 * success listener. parseResponse turns the JSON object into a UserInfo, and deliverResponse casts
 * that result back for the listener.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserInfo;

import org.json.JSONObject;

/**
 * The signed-in user's name and picture from the organisation's user info URL (GET with the
 * bearer token).
 */
public class OrganizationUserInfoRequest extends OrganizationBearerRequest {
    private final Listener<UserInfo> listener;

    private OrganizationUserInfoRequest(Builder builder) {
        super(builder.url, builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        // An answer without name or image still parses, and the missing fields stay null.
        return UserInfo.fromJSON(response);
    }

    @Override
    protected void deliverResponse(Object result) {
        // The listener is optional; without one the parsed user is dropped.
        if (listener != null) {
            // The cast depends on the result coming from parseResponse, which only returns
            // UserInfo objects.
            listener.onResponse((UserInfo) result);
        }
    }

    public static class Builder {
        private String url;
        private Listener<UserInfo> listener;
        private ErrorListener errorListener;

        public Builder setURL(String url) {
            this.url = url;
            return this;
        }

        /** The request needs no context. */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setListener(Listener<UserInfo> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public OrganizationUserInfoRequest build() {
            return new OrganizationUserInfoRequest(this);
        }
    }
}
