/*
 * Builds a GET for one app document, either by id or by domain, parses the answer with
 * App.fromJSON and hands the App to an optional listener. The Builder collects the inputs, and the
 * private constructor picks the path.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

/**
 * One app document, by id (GET apps/{appId}) or, when no id is given, by domain (GET apps?domain={domain}).
 */
public class AppRequest extends MeridianJSONRequest {
    private final Listener<App> listener;

    private AppRequest(Builder builder) {
        // An id wins when both are set. Example: appId "a b" gives "apps/a%20b"; with no id,
        // domain "x" gives "apps?domain=x".
        super(builder.appId != null ? "apps/" + Uri.encode(builder.appId) : "apps?domain=" + Uri.encode(builder.domain),
                builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        return App.fromJSON(response);
    }

    @Override
    protected void deliverResponse(Object result) {
        // A null listener is allowed; the parsed App is then dropped.
        if (listener != null) {
            listener.onResponse((App) result);
        }
    }

    public static class Builder {
        private String appId;
        private String domain;
        private Listener<App> listener;
        private ErrorListener errorListener;

        /** The request needs no context. */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setListener(Listener<App> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AppRequest build() {
            return new AppRequest(this);
        }
    }
}
