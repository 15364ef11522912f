/*
 * Base for organisation requests that carry an Authorization bearer header. Subclasses pass only
 * the URL and error listener, and they inherit the header.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.Collections;
import java.util.Map;

/**
 * An organisation request sent with the signed-in user's bearer token. The token is taken when the
 * request is built, because the logout caller clears the session right after sending.
 */
abstract class OrganizationBearerRequest extends MeridianJSONRequest {
    private final String accessToken;

    OrganizationBearerRequest(String url, ErrorListener errorListener) {
        super(url, errorListener);
        // With no session the token stays null; the session is looked up twice, once to test it
        // and once to read it.
        accessToken = MeridianApplication.getUserSession() != null ? MeridianApplication.getUserSession().getAccessToken() : null;
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Without a token an empty map is returned, so the request goes out with no Authorization
        // header rather than failing.
        return accessToken != null ? Collections.singletonMap("Authorization", "Bearer " + accessToken)
                : Collections.<String, String>emptyMap();
    }
}
