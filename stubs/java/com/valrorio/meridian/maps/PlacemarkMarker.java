/*
 * Stand-in for the Meridian SDK's placemark marker (part of the map renderer, which can't be had):
 * a marker at its placemark's position.
 */
package com.valrorio.meridian.maps;

import android.content.Context;

import com.valrorio.meridian.editor.Placemark;

public class PlacemarkMarker extends Marker {

    private final Placemark placemark;
    private final PlacemarkMarkerOptions options;

    private PlacemarkMarker(Placemark placemark, PlacemarkMarkerOptions options) {
        super(placemark.getX(), placemark.getY());
        this.placemark = placemark;
        this.options = options;
        setName(options.getLabel());
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    /** Only a placemark with a position on its map can be drawn. */
    public static boolean isDrawable(Context context, Placemark placemark) {
        return !placemark.isInvalid();
    }

    public static class Builder {
        private final Placemark placemark;
        private PlacemarkMarkerOptions options;

        public Builder(Context context, Placemark placemark) {
            this.placemark = placemark;
        }

        public Builder setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
            this.options = options;
            return this;
        }

        public PlacemarkMarker build() {
            return new PlacemarkMarker(placemark, options != null ? options : PlacemarkMarkerOptions.fromPlacemark(placemark));
        }
    }
}
