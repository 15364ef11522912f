/*
 * Stand-in for the Meridian SDK's one-shot location request (indoor positioning is a device
 * service that can't be had). It keeps the device's current position, which a run or a test sets
 * as the device's positioning would, and answers a request on the main thread with that position,
 * with ErrorType.NO_LOCATION while there is none, or CANCELED after cancel().
 */
package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;

public class LocationRequest {

    public interface LocationRequestListener {
        void onResult(MeridianLocation location);

        void onError(ErrorType type);
    }

    public enum ErrorType {
        CANCELED, NO_LOCATION
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile MeridianLocation currentLocation;

    private final LocationRequestListener listener;
    private boolean running = true;

    private LocationRequest(LocationRequestListener listener) {
        this.listener = listener;
    }

    /** The device's position as its positioning gives it (null: none); location sharing posts it. */
    public static void setCurrentLocation(MeridianLocation location) {
        currentLocation = location;
        LocationSharing.shared().postLocation(location);
    }

    public static MeridianLocation getCurrentLocation() {
        return currentLocation;
    }

    public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener listener) {
        final LocationRequest request = new LocationRequest(listener);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                request.finish(currentLocation);
            }
        });
        return request;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        if (running) {
            running = false;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ErrorType.CANCELED);
                }
            });
        }
    }

    private void finish(MeridianLocation location) {
        if (running) {
            running = false;
            if (location != null) {
                listener.onResult(location);
            } else {
                listener.onError(ErrorType.NO_LOCATION);
            }
        }
    }
}
