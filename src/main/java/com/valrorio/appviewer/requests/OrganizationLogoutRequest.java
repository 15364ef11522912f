/*
 * Sends a POST with a zero-length body to a URL the caller supplies, through the bearer base
 * class. The builder collects the URL and the error listener, and build passes both to the base
 * constructor. The parsed response is returned unchanged, but nothing is delivered, so a caller
 * hears only of failures.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import org.json.JSONObject;

/**
 * Signs out at the organisation's logout URL (POST with the bearer token).
 */
public class OrganizationLogoutRequest extends OrganizationBearerRequest {
    private OrganizationLogoutRequest(Builder builder) {
        // The builder checks nothing, so a URL that was never set reaches the base class as null.
        super(builder.url, builder.errorListener);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() {
        return "";
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return response;
    }

    /**
     * Left empty on purpose: success reaches no listener, and only the error listener ever hears
     * of this request.
     */
    @Override
    protected void deliverResponse(Object result) {
    }

    public static class Builder {
        private String url;
        private ErrorListener errorListener;

        /** The request needs no context. */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setURL(String url) {
            this.url = url;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public OrganizationLogoutRequest build() {
            return new OrganizationLogoutRequest(this);
        }
    }
}
