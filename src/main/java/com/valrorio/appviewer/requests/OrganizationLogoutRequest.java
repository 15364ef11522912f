package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Signs out at the organisation's logout URL (POST with the bearer token). The token is taken
 * when the request is built, because the caller clears the session right after sending.
 */
public class OrganizationLogoutRequest extends MeridianJSONRequest {
    private final String accessToken;

    private OrganizationLogoutRequest(Builder builder) {
        super(builder.url, builder.errorListener);
        accessToken = MeridianApplication.getUserSession() != null ? MeridianApplication.getUserSession().getAccessToken() : null;
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected Map<String, String> getHeaders() {
        return accessToken != null ? Collections.singletonMap("Authorization", "Bearer " + accessToken)
                : Collections.<String, String>emptyMap();
    }

    @Override
    protected String getBody() {
        return "";
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return response;
    }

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
