/*
 * Stand-in for the Meridian SDK's directions destination (routing is a remote service that can't be had):
 * a point on a map, a placemark (PlacemarkKey), or the nearest placemark of a type.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;
import java.util.ArrayList;

public class DirectionsDestination implements Serializable {
    private static final long serialVersionUID = 1L;

    final EditorKey mapKey;
    final float x;
    final float y;
    final String placemarkType;

    DirectionsDestination(EditorKey mapKey, float x, float y, String placemarkType) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
        this.placemarkType = placemarkType;
    }

    public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsDestination(mapKey, point.x, point.y, null);
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new PlacemarkKey(placemarkKey);
    }

    /** The placemark of this type nearest to the source, on the source's map. */
    public static DirectionsDestination forPlacemarkType(String type) {
        return new DirectionsDestination(null, 0, 0, type);
    }

    /** Placemarks a search for a source should leave out: the destination itself. */
    public ArrayList<EditorKey> getSearchExclusions() {
        return new ArrayList<>();
    }

    public static class PlacemarkKey extends DirectionsDestination {
        private static final long serialVersionUID = 1L;

        private final EditorKey placemarkKey;

        PlacemarkKey(EditorKey placemarkKey) {
            super(placemarkKey.getParent(), 0, 0, null);
            this.placemarkKey = placemarkKey;
        }

        public EditorKey getPlacemarkKey() {
            return placemarkKey;
        }

        @Override
        public ArrayList<EditorKey> getSearchExclusions() {
            ArrayList<EditorKey> exclusions = new ArrayList<>();
            exclusions.add(placemarkKey);
            return exclusions;
        }
    }
}
