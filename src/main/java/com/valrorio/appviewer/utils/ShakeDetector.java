/*
 * Detects shakes from accelerometer readings. start registers this object with the SensorManager
 * and keeps the manager so that stop can unregister it. onSensorChanged drops readings at or below
 * the threshold and counts the strong ones within a time window. The listener hears one shake when
 * the count reaches three, and it can be swapped at any time with setListener.
 */
package com.valrorio.appviewer.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hears shakes of the device through its accelerometer.
 */
public class ShakeDetector implements SensorEventListener {
    public interface Listener {
        void hearShake();
    }

    // A shake: 3 readings with an acceleration magnitude above 13 m/s^2 (gravity alone is about
    // 9.8) within a 500 ms window that opens at the first such reading; one shake per window.
    private static final float THRESHOLD = 13f;
    private static final int READINGS = 3;
    /**
     * 500 ms in nanoseconds, the unit of SensorEvent.timestamp.
     */
    private static final long WINDOW_NS = 500000000L;

    private Listener listener;
    private SensorManager sensorManager;
    /**
     * Set far enough back that the first strong reading always opens a new window: for any
     * timestamp t >= 0, t minus this value is larger than WINDOW_NS.
     */
    private long windowStart = -WINDOW_NS - 1;
    private int readings;

    public ShakeDetector(Listener listener) {
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Listens to the accelerometer; false when the device has none. */
    public boolean start(SensorManager sensorManager) {
        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        this.sensorManager = sensorManager;
        // SENSOR_DELAY_GAME gives readings often enough to see three strong ones within half a
        // second.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    /** Stops listening to the accelerometer. */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Clearing the manager makes a second stop, or a stop without a successful start, do
            // nothing.
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float x = event.values[0], y = event.values[1], z = event.values[2];
        // The magnitude includes gravity: a device at rest reads about (0, 0, 9.8) and is ignored,
        // while (8, 8, 9.8) gives sqrt(224.04), about 14.97, and counts.
        if (Math.sqrt(x * x + y * y + z * z) <= THRESHOLD) {
            return;
        }
        // A strong reading more than 500 ms after the window opened starts a new window and resets
        // the count.
        if (event.timestamp - windowStart > WINDOW_NS) {
            windowStart = event.timestamp;
            readings = 0;
        }
        // == instead of >= reports each window once. Strong readings at 0, 100 and 200 ms fire at
        // 200 ms, one at 300 ms makes four and stays silent, and one at 600 ms opens the next
        // window.
        if (++readings == READINGS && listener != null) {
            listener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
