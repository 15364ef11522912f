/*
 * Runs a text search within one app and returns the hits as Link objects in the order the server's
 * results array gives them. The builder gathers the app id, the query and the listeners. build
 * passes the path and the error listener to the Meridian JSON request base, and deliverResponse
 * hands the parsed list to the success listener.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the names of an app's pages, placemarks and events: GET apps/{appId}/search?q={query}.
 */
public class SearchRequest extends MeridianJSONRequest {
    private final Listener<List<Link>> listener;

    private SearchRequest(Builder builder) {
        // The whole query is percent-encoded, so reserved characters cannot break the URL: "a&b c"
        // is sent as q=a%26b%20c and stays one parameter.
        super("apps/" + Uri.encode(builder.appId) + "/search?q=" + Uri.encode(builder.query), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        List<Link> links = new ArrayList<>();
        // getJSONArray throws if results is absent or is not an array, which fails the request; an
        // empty array yields an empty list of links.
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // Each hit must be a JSON object; one that is not throws and discards every link
            // parsed so far.
            links.add(Link.fromJSON(results.getJSONObject(i)));
        }
        return links;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            listener.onResponse((List<Link>) result);
        }
    }

    public static class Builder {
        private String appId;
        private String query;
        private Listener<List<Link>> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setListener(Listener<List<Link>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(this);
        }
    }
}
