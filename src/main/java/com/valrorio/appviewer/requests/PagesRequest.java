/*
 * Fetches several pages of one app in a single call. The ids are joined into one ids query
 * parameter, and the results array of the JSON answer becomes a list of Page objects in the order
 * the server gives. The builder gathers the app id, the id array and the listeners; build passes
 * the path and the error listener to the base. The finished list goes to the success listener.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several pages of an app by id: GET apps/{appId}/pages?ids=a,b.
 */
public class PagesRequest extends MeridianJSONRequest {
    private final Listener<List<Page>> listener;

    private PagesRequest(Builder builder) {
        // The ids are joined with commas, then encoded with ',' left as it is, so the separators
        // stay literal while other characters are escaped. For example, ids {"a b", "c"} give
        // ids=a%20b,c. An empty array leaves nothing after "ids=". A comma inside a single id
        // reads as a separator.
        super("apps/" + Uri.encode(builder.appId) + "/pages?ids=" + Uri.encode(TextUtils.join(",", builder.pagesIds), ","), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        List<Page> pages = new ArrayList<>();
        // getJSONArray throws when results is missing or is not an array, so the request fails
        // instead of yielding an empty list. An empty array gives an empty list.
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // An entry that is not a JSON object makes getJSONObject throw, and the whole list is
            // lost rather than that one page.
            pages.add(Page.fromJSON(results.getJSONObject(i)));
        }
        return pages;
    }

    /**
     * The unchecked cast holds only because parseResponse builds a List<Page>.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            listener.onResponse((List<Page>) result);
        }
    }

    public static class Builder {
        private String appId;
        private String[] pagesIds;
        private Listener<List<Page>> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPagesIds(String[] pagesIds) {
            this.pagesIds = pagesIds;
            return this;
        }

        public Builder setListener(Listener<List<Page>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PagesRequest build() {
            return new PagesRequest(this);
        }
    }
}
