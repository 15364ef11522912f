/*
 * Fetches one page of an app. It builds the relative path apps/{appId}/pages/{pageId} for the
 * Meridian JSON request base and parses the answer with Page.fromJSON. The builder gathers both
 * ids and the listeners. build hands the path and the error listener to the base, and the success
 * listener stays here for deliverResponse to call with the parsed Page.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

/**
 * One page of an app: GET apps/{appId}/pages/{pageId}.
 */
public class PageRequest extends MeridianJSONRequest {
    private final Listener<Page> listener;

    private PageRequest(Builder builder) {
        // Each id is percent-encoded on its own, so a '/' or '?' inside an id stays inside its
        // path segment: id "a/b" becomes "a%2Fb" and does not add a level to the path.
        super("apps/" + Uri.encode(builder.appId) + "/pages/" + Uri.encode(builder.pageId), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        return Page.fromJSON(response);
    }

    @Override
    protected void deliverResponse(Object result) {
        // Without a listener the parsed page is discarded without notice.
        if (listener != null) {
            listener.onResponse((Page) result);
        }
    }

    public static class Builder {
        private String appId;
        private String pageId;
        private Listener<Page> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setListener(Listener<Page> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PageRequest build() {
            return new PageRequest(this);
        }
    }
}
