/*
 * Fetches one placemark of an app. It builds the relative path
 * apps/{appId}/placemarks/{placemarkId} for the Meridian JSON request base and parses the answer
 * with Placemark.fromJSON. The builder gathers both ids and the listeners; build passes the path
 * and the error listener to the base. deliverResponse hands the parsed Placemark to the success
 * listener if one was set.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

/**
 * One placemark of an app: GET apps/{appId}/placemarks/{placemarkId}.
 */
public class PlacemarkRequest extends MeridianJSONRequest {
    private final Listener<Placemark> listener;

    private PlacemarkRequest(Builder builder) {
        // Both ids are percent-encoded separately, so a '/' inside an id becomes %2F and cannot
        // change the path's shape; a space becomes %20.
        super("apps/" + Uri.encode(builder.appId) + "/placemarks/" + Uri.encode(builder.placemarkId), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        return Placemark.fromJSON(response);
    }

    @Override
    protected void deliverResponse(Object result) {
        // Without a listener the placemark is parsed and then dropped.
        if (listener != null) {
            listener.onResponse((Placemark) result);
        }
    }

    public static class Builder {
        private String appId;
        private String placemarkId;
        private Listener<Placemark> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public Builder setListener(Listener<Placemark> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PlacemarkRequest build() {
            return new PlacemarkRequest(this);
        }
    }
}
