/*
 * Sends a password-grant sign-in as a form-encoded POST and turns the JSON answer into a
 * UserSession for an optional listener. The private constructor builds the password grant from the
 * Builder. The package constructor appends the client id to any grant, which lets the refresh
 * request reuse everything else. The body is built once, at construction, and getBody returns it
 * unchanged.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

/**
 * Signs in at the organisation's login URL with the password grant (a form POST); answers the
 * issued tokens as a UserSession (null when the answer has no access token).
 */
public class OrganizationLoginRequest extends MeridianJSONRequest {
    private final Listener<UserSession> listener;
    private final String body;

    private OrganizationLoginRequest(Builder builder) {
        // Each value is percent-encoded, so an & or = in a password cannot split fields; "p&w"
        // becomes "p%26w".
        this(builder.url, "grant_type=password&username=" + Uri.encode(builder.username) + "&password=" + Uri.encode(builder.password),
                builder.listener, builder.errorListener);
    }

    /** Posts the grant's form fields followed by the app's client id. */
    OrganizationLoginRequest(String url, String grant, Listener<UserSession> listener, ErrorListener errorListener) {
        super(url, errorListener);
        this.listener = listener;
        body = grant + "&client_id=" + Uri.encode(UserSession.MERIDIAN_OAUTH_CLIENT_ID);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() {
        return body;
    }

    @Override
    protected String getContentType() {
        // Matches the key=value&key=value body built in the constructor.
        return "application/x-www-form-urlencoded";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        // The listener may receive null here when the answer has no access token.
        return UserSession.fromJSON(response);
    }

    @Override
    protected void deliverResponse(Object result) {
        // A null listener drops the session without error.
        if (listener != null) {
            listener.onResponse((UserSession) result);
        }
    }

    public static class Builder {
        private String url;
        private String username;
        private String password;
        private Listener<UserSession> listener;
        private ErrorListener errorListener;

        /** The request needs no context. */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setURL(String url) {
            this.url = url;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setListener(Listener<UserSession> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public OrganizationLoginRequest build() {
            return new OrganizationLoginRequest(this);
        }
    }
}
