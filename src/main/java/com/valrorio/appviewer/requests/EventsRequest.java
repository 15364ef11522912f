/*
 * Fetches the events held at one placemark. Every element of the results array is parsed with
 * Event.fromJSON into a list for an optional listener.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The events at a placemark: GET apps/{appId}/events?placemark={placemarkId}.
 */
public class EventsRequest extends MeridianJSONRequest {
    private final Listener<List<Event>> listener;

    private EventsRequest(Builder builder) {
        // The placemark goes in a query parameter, not the path; both ids are percent-encoded.
        super("apps/" + Uri.encode(builder.appId) + "/events?placemark=" + Uri.encode(builder.placemarkId), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        List<Event> events = new ArrayList<>();
        // results must be present; an empty array yields an empty list.
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // One element with a missing id or unreadable dtstart throws and fails the whole list,
            // while a bad dtend only leaves that event's end null.
            events.add(Event.fromJSON(results.getJSONObject(i)));
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            // The unchecked cast matches the ArrayList<Event> that parseResponse returns.
            listener.onResponse((List<Event>) result);
        }
    }

    public static class Builder {
        private String appId;
        private String placemarkId;
        private Listener<List<Event>> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public Builder setListener(Listener<List<Event>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public EventsRequest build() {
            return new EventsRequest(this);
        }
    }
}
