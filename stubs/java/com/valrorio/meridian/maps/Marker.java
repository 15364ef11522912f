/*
 * Stand-in for the Meridian SDK's map marker (part of the map renderer, which can't be had):
 * a position, weight and name; drawing is the renderer's, which this stand-in has not.
 */
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

public class Marker {

    private float x;
    private float y;
    private float weight;
    /** The label the map shows for this marker. */
    String name;
    /** The map showing this marker, set when a transaction adds it. */
    MapView mapView;

    public Marker(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** {x, y} in map coordinates. */
    public float[] getPosition() {
        return new float[]{x, y};
    }

    /** Asks the map showing this marker to redraw. */
    public void invalidate(boolean animated) {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    public boolean showsPinMarker() {
        return true;
    }

    public boolean getCollision() {
        return true;
    }

    /** The marker's image, or null for none. */
    public Bitmap getBitmap() {
        return null;
    }
}
