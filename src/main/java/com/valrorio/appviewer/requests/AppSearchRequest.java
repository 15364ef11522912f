/*
 * Requests an organisation's apps around a location, parses each result with App.fromAppSearchJSON
 * and delivers the list to an optional listener. The Builder must hold an org id and a location
 * before build().
 */
package com.valrorio.appviewer.requests;

import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The apps (locations) of an organisation with their distance from a point, nearest first:
 * GET organizations/{orgId}/apps?lat={lat}&lng={lng}.
 */
public class AppSearchRequest extends MeridianJSONRequest {
    private final Listener<List<App>> listener;

    private AppSearchRequest(Builder builder) {
        // Coordinates are appended as plain doubles, e.g. lat=51.5&lng=-0.12. A missing location
        // throws NullPointerException here, inside build().
        super("organizations/" + Uri.encode(builder.orgId) + "/apps?lat=" + builder.location.getLatitude()
                + "&lng=" + builder.location.getLongitude(), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        List<App> apps = new ArrayList<>();
        // getJSONArray throws if results is absent, which fails the whole request; an empty array
        // gives an empty list.
        JSONArray results = response.getJSONArray("results");
        // List order follows the server's array.
        for (int i = 0; i < results.length(); i++) {
            apps.add(App.fromAppSearchJSON(results.getJSONObject(i)));
        }
        return apps;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            // The cast is unchecked but matches the List<App> built in parseResponse.
            listener.onResponse((List<App>) result);
        }
    }

    public static class Builder {
        private String orgId;
        private Location location;
        private Listener<List<App>> listener;
        private ErrorListener errorListener;

        public Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        /**
         * Read by the constructor for its coordinates, so it must be set before build().
         */
        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setListener(Listener<List<App>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AppSearchRequest build() {
            return new AppSearchRequest(this);
        }
    }
}
