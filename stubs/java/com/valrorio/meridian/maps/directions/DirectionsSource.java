/*
 * Stand-in for the Meridian SDK's directions source (routing is a remote service that can't be had):
 * a point on a map, or a placemark whose position the content server knows.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public class DirectionsSource implements Serializable {
    private static final long serialVersionUID = 1L;

    final EditorKey mapKey;
    final float x;
    final float y;
    final EditorKey placemarkKey;

    private DirectionsSource(EditorKey mapKey, float x, float y, EditorKey placemarkKey) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
        this.placemarkKey = placemarkKey;
    }

    public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsSource(mapKey, point.x, point.y, null);
    }

    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsSource(placemarkKey.getParent(), 0, 0, placemarkKey);
    }
}
