/*
 * Fetches the flights of one direction for the current app and delivers them as a list. Unlike the
 * other requests, the app id is not set on the Builder; it is read from MeridianApplication when
 * build() runs.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Flight;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current app's arrivals or departures: GET apps/{appId}/flights?type=arrival|departure.
 */
public class FlightStatsRequest extends MeridianJSONRequest {
    private final Listener<List<Flight>> listener;

    private FlightStatsRequest(Builder builder) {
        // The enum name is lower-cased for the query, so a constant named ARRIVAL gives
        // type=arrival. Locale.ENGLISH keeps that casing stable under any device locale. A null
        // flightType throws NullPointerException in build().
        super("apps/" + Uri.encode(MeridianApplication.getCurrentAppId()) + "/flights?type="
                + builder.flightType.name().toLowerCase(Locale.ENGLISH), builder.errorListener);
        listener = builder.listener;
    }

    @Override
    protected Object parseResponse(JSONObject response) throws Exception {
        List<Flight> flights = new ArrayList<>();
        // An absent results key fails the request; an empty array gives an empty list.
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            flights.add(Flight.fromJSON(results.getJSONObject(i)));
        }
        return flights;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object result) {
        if (listener != null) {
            listener.onResponse((List<Flight>) result);
        }
    }

    public static class Builder {
        private Flight.Type flightType;
        private Listener<List<Flight>> listener;
        private ErrorListener errorListener;

        /**
         * Required before build(), since the constructor reads its name.
         */
        public Builder setFlightType(Flight.Type flightType) {
            this.flightType = flightType;
            return this;
        }

        public Builder setListener(Listener<List<Flight>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public FlightStatsRequest build() {
            return new FlightStatsRequest(this);
        }
    }
}
