/*
 * Fetches a single event of an app by id, parses it with Event.fromJSON and passes it to an
 * optional listener. The Builder gathers the app id, event id and callbacks before build().
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

/**
 * One event of an app: GET apps/{appId}/events/{eventId}.
 */
public class EventRequest extends MeridianJSONRequest {
    private final Listener<Event> listener;

    private EventRequest(Builder builder) {
        // Both ids are percent-encoded, so an event id such as "a/b" stays one path segment as
        // "a%2Fb".
        super("apps/" + Uri.encode(builder.appId) + "/events/" + Uri.encode(builder.eventId), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        // Event.fromJSON throws on a missing id or unreadable dtstart, while an unreadable dtend
        // still yields an event with a null end.
        return Event.fromJSON(response);
    }

    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            // A null listener is allowed; the event is then dropped.
            listener.onResponse((Event) result);
        }
    }

    public static class Builder {
        private String appId;
        private String eventId;
        private Listener<Event> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setListener(Listener<Event> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public EventRequest build() {
            return new EventRequest(this);
        }
    }
}
