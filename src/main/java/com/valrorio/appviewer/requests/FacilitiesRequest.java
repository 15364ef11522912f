/*
 * Fetches an app's placemarks in one category and delivers them as a list. Parsing is handed to
 * PlacemarksRequest.placemarksFromJSON, so this request reads the same response format as that
 * one.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * The placemarks of one amenity category (Facility.getCategory()): GET apps/{appId}/placemarks?category={category}.
 */
public class FacilitiesRequest extends MeridianJSONRequest {
    private final Listener<List<Placemark>> listener;

    private FacilitiesRequest(Builder builder) {
        // The category is encoded as a query value, e.g. "rest rooms" becomes "rest%20rooms".
        super("apps/" + Uri.encode(builder.appId) + "/placemarks?category=" + Uri.encode(builder.category), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        // Reuses the shared placemark-list parser, so a change to that response shape affects both
        // requests.
        return PlacemarksRequest.placemarksFromJSON(response);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            // The cast assumes placemarksFromJSON returns Placemark elements; with erased
            // generics, a mismatch would only surface when the listener reads an element.
            listener.onResponse((List<Placemark>) result);
        }
    }

    public static class Builder {
        private String appId;
        private String category;
        private Listener<List<Placemark>> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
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

        public FacilitiesRequest build() {
            return new FacilitiesRequest(this);
        }
    }
}
