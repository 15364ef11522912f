/*
 * Fetches several placemarks of one app in a single call and returns them as a list in the order
 * of the answer's results array. The builder takes the ids as a List, unlike the page variant.
 * build passes the path with the joined ids and the error listener to the base. The JSON-to-list
 * step sits in a package-level static method so other requests in this package can parse the same
 * results shape.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several placemarks of an app by id: GET apps/{appId}/placemarks?ids=a,b.
 */
public class PlacemarksRequest extends MeridianJSONRequest {
    private final Listener<List<Placemark>> listener;

    private PlacemarksRequest(Builder builder) {
        // The ids are joined with commas and then encoded with ',' allowed, so ["x y", "z"]
        // becomes ids=x%20y,z. The commas stay as separators, so an id that holds a comma would
        // split in two. An empty list produces an ids parameter with no value.
        super("apps/" + Uri.encode(builder.appId) + "/placemarks?ids=" + Uri.encode(TextUtils.join(",", builder.placemarkIds), ","), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        return placemarksFromJSON(response);
    }

    /** Shared with FacilitiesRequest: the placemarks of a {"results": [...]} answer. */
    static List<Placemark> placemarksFromJSON(JSONObject response) throws JSONException {
        // A new list is built on each call, so callers may keep or change it freely.
        List<Placemark> placemarks = new ArrayList<>();
        // A missing or non-array results key throws a JSONException, which fails the request
        // instead of giving an empty list.
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // Entries stay in server order; one entry that is not an object throws and loses the
            // whole batch.
            placemarks.add(Placemark.fromJSON(results.getJSONObject(i)));
        }
        return placemarks;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        // The cast to List<Placemark> holds because placemarksFromJSON is the only source of the
        // result.
        if (listener != null) {
            listener.onResponse((List<Placemark>) result);
        }
    }

    public static class Builder {
        private String appId;
        private List<String> placemarkIds;
        private Listener<List<Placemark>> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPlacemarkIds(List<String> placemarkIds) {
            this.placemarkIds = placemarkIds;
            return this;
        }

        public Builder setListener(Listener<List<Placemark>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PlacemarksRequest build() {
            return new PlacemarksRequest(this);
        }
    }
}
