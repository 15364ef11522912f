/*
 * Builds a token refresh as a form POST to the given login URL. It reuses OrganizationLoginRequest
 * for the method, body, content type and UserSession parsing; only the grant fields differ.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.user.UserSession;

/**
 * Renews the tokens at the organisation's login URL with the refresh-token grant, posted and
 * answered as OrganizationLoginRequest does.
 */
public class OrganizationLoginRefreshRequest extends OrganizationLoginRequest {
    private OrganizationLoginRefreshRequest(Builder builder) {
        // Example: refresh token "a+b" is posted as
        // "grant_type=refresh_token&refresh_token=a%2Bb", and the parent then appends the client
        // id.
        super(builder.url, "grant_type=refresh_token&refresh_token=" + Uri.encode(builder.refreshToken),
                builder.listener, builder.errorListener);
    }

    /**
     * Has its own Builder because this grant takes a refresh token instead of a username and
     * password.
     */
    public static class Builder {
        private String url;
        private String refreshToken;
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

        public Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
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

        public OrganizationLoginRefreshRequest build() {
            return new OrganizationLoginRefreshRequest(this);
        }
    }
}
