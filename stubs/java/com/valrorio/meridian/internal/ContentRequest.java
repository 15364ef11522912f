/*
 * Stand-in helper for the Meridian SDK (the SDK itself can't be had): the GET request its map,
 * directions and search stand-ins send to the content server, with a typed listener.
 */
package com.valrorio.meridian.internal;

import android.net.Uri;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentRequest<T> extends MeridianJSONRequest {

    private final Listener<T> listener;

    protected ContentRequest(String path, Listener<T> listener, ErrorListener errorListener) {
        super(path, errorListener);
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void deliverResponse(Object result) {
        if (listener != null) {
            listener.onResponse((T) result);
        }
    }

    /** GET apps/{appId}/placemarks[?{param}={value}]; a null param lists them all. */
    public static ContentRequest<List<Placemark>> placemarks(final String appId, String param, String value,
            Listener<List<Placemark>> listener, ErrorListener errorListener) {
        String path = "apps/" + Uri.encode(appId) + "/placemarks"
                + (param == null ? "" : "?" + param + "=" + Uri.encode(value));
        return new ContentRequest<List<Placemark>>(path, listener, errorListener) {
            @Override
            protected Object parseResponse(JSONObject response) {
                JSONArray results = response.optJSONArray("results");
                List<Placemark> placemarks = new ArrayList<>();
                for (int i = 0; results != null && i < results.length(); i++) {
                    placemarks.add(Placemark.fromJSON(results.optJSONObject(i), appId));
                }
                return placemarks;
            }
        };
    }

    /** GET apps/{appId}/placemarks/{id}. */
    public static ContentRequest<Placemark> placemark(final String appId, String id,
            Listener<Placemark> listener, ErrorListener errorListener) {
        return new ContentRequest<Placemark>("apps/" + Uri.encode(appId) + "/placemarks/" + Uri.encode(id), listener, errorListener) {
            @Override
            protected Object parseResponse(JSONObject response) {
                return Placemark.fromJSON(response, appId);
            }
        };
    }
}
