/*
 * Stand-in for the Meridian SDK's directions request (routing is a remote service that can't be had).
 * It answers with one straight route from the source to the destination. Placemark positions, and
 * the nearest placemark of a type on the source's map, come from the content server.
 */
package com.valrorio.meridian.maps.directions;

import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.ContentRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class Directions {

    public interface DirectionsRequestListener {
        void onDirectionsRequestStart();

        void onDirectionsRequestComplete(DirectionsResponse response);

        void onDirectionsRequestError(Throwable tr);

        void onDirectionsRequestCanceled();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final EditorKey appKey;
    private final DirectionsDestination destination;
    private final DirectionsRequestListener listener;
    private final TransportType transportType;
    private final boolean reroute;
    private final DirectionsSource source;
    private MeridianRequest pending;
    private boolean canceled;

    private Directions(Builder builder) {
        appKey = builder.appKey;
        destination = builder.destination;
        listener = builder.listener;
        transportType = builder.transportType;
        reroute = builder.reroute;
        source = builder.source;
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    public void calculate() {
        canceled = false;
        if (listener != null) {
            listener.onDirectionsRequestStart();
        }
        if (source == null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    fail(new IllegalStateException("Directions need a source"));
                }
            });
        } else if (source.placemarkKey != null) {
            send(ContentRequest.placemark(appId(source.placemarkKey), source.placemarkKey.getId(), new MeridianRequest.Listener<Placemark>() {
                @Override
                public void onResponse(Placemark placemark) {
                    if (placemark.isInvalid()) {
                        fail(new IllegalStateException("Placemark " + placemark.getKey() + " has no position"));
                    } else {
                        toDestination(placemark.getKey().getParent(), placemark.getX(), placemark.getY());
                    }
                }
            }, errorListener));
        } else {
            toDestination(source.mapKey, source.x, source.y);
        }
    }

    /** Stops the calculation: no callback follows. */
    public void cancel() {
        canceled = true;
        if (pending != null) {
            pending.cancel();
        }
    }

    private void toDestination(final EditorKey fromMap, final float fromX, final float fromY) {
        if (destination instanceof DirectionsDestination.PlacemarkKey) {
            EditorKey key = ((DirectionsDestination.PlacemarkKey) destination).getPlacemarkKey();
            send(ContentRequest.placemark(appId(key), key.getId(), new MeridianRequest.Listener<Placemark>() {
                @Override
                public void onResponse(Placemark placemark) {
                    if (placemark.isInvalid()) {
                        fail(new IllegalStateException("Placemark " + placemark.getKey() + " has no position"));
                    } else {
                        complete(fromMap, fromX, fromY, placemark.getX(), placemark.getY());
                    }
                }
            }, errorListener));
        } else if (destination.placemarkType != null) {
            send(ContentRequest.placemarks(appId(fromMap), "map", fromMap.getId(), new MeridianRequest.Listener<List<Placemark>>() {
                @Override
                public void onResponse(List<Placemark> placemarks) {
                    Placemark nearest = null;
                    float best = Float.MAX_VALUE;
                    for (Placemark placemark : placemarks) {
                        float dx = placemark.getX() - fromX;
                        float dy = placemark.getY() - fromY;
                        if (!placemark.isInvalid() && destination.placemarkType.equalsIgnoreCase(placemark.getType()) && dx * dx + dy * dy < best) {
                            best = dx * dx + dy * dy;
                            nearest = placemark;
                        }
                    }
                    if (nearest == null) {
                        fail(new NoSuchElementException("No placemark of type " + destination.placemarkType + " on map " + fromMap));
                    } else {
                        complete(fromMap, fromX, fromY, nearest.getX(), nearest.getY());
                    }
                }
            }, errorListener));
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    complete(fromMap, fromX, fromY, destination.x, destination.y);
                }
            });
        }
    }

    private void send(MeridianRequest request) {
        pending = request;
        request.sendRequest();
    }

    private final MeridianRequest.ErrorListener errorListener = new MeridianRequest.ErrorListener() {
        @Override
        public void onError(Throwable error) {
            fail(error);
        }
    };

    private void complete(EditorKey fromMap, float fromX, float fromY, float toX, float toY) {
        if (!canceled && listener != null) {
            Route route = new Route(fromMap.getId(), fromX, fromY, toX, toY);
            listener.onDirectionsRequestComplete(new DirectionsResponse(Collections.singletonList(route)));
        }
    }

    private void fail(Throwable error) {
        if (!canceled && listener != null) {
            listener.onDirectionsRequestError(error);
        }
    }

    /** The app's id: the builder's app key, else the root of the given key. */
    private String appId(EditorKey key) {
        if (appKey != null) {
            return appKey.getId();
        }
        while (key.getParent() != null) {
            key = key.getParent();
        }
        return key.getId();
    }

    public static class Builder {
        private EditorKey appKey;
        private DirectionsDestination destination;
        private DirectionsRequestListener listener;
        private TransportType transportType = TransportType.WALKING;
        private boolean reroute;
        private DirectionsSource source;

        public Builder() {
        }

        public Builder(Directions copyFrom) {
            appKey = copyFrom.appKey;
            destination = copyFrom.destination;
            listener = copyFrom.listener;
            transportType = copyFrom.transportType;
            reroute = copyFrom.reroute;
            source = copyFrom.source;
        }

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setListener(DirectionsRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }

        public Builder setReroute(boolean reroute) {
            this.reroute = reroute;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Directions build() {
            return new Directions(this);
        }
    }
}
