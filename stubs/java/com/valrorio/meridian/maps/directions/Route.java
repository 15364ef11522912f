/*
 * Stand-in for the Meridian SDK's route (routing is a remote service that can't be had):
 * a straight segment from a start point to an end point, in map coordinates.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import java.io.Serializable;

public class Route implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mapId;
    private final float startX;
    private final float startY;
    private final float endX;
    private final float endY;

    Route(String mapId, float startX, float startY, float endX, float endY) {
        this.mapId = mapId;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    /** The id of the start point's map. */
    public String getMapId() {
        return mapId;
    }

    public PointF getStart() {
        return new PointF(startX, startY);
    }

    public PointF getEnd() {
        return new PointF(endX, endY);
    }
}
