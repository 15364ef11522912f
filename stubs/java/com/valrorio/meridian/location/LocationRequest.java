/*
 * Stand-in for the Meridian SDK's one-shot location request (indoor positioning is a device
 * service that can't be had). With no positioning here, every request ends in
 * ErrorType.NO_LOCATION on the main thread, or CANCELED after cancel().
 */
package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

public class LocationRequest {

    public interface LocationRequestListener {
        void onResult(MeridianLocation location);

        void onError(ErrorType type);
    }

    public enum ErrorType {
        CANCELED, NO_LOCATION
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final LocationRequestListener listener;
    private boolean running = true;

    private LocationRequest(LocationRequestListener listener) {
        this.listener = listener;
    }

    public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener listener) {
        final LocationRequest request = new LocationRequest(listener);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                request.finish(ErrorType.NO_LOCATION);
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

    private void finish(ErrorType type) {
        if (running) {
            running = false;
            listener.onError(type);
        }
    }
}
