/*
 * Stand-in for the Meridian SDK's tag marker (part of the map renderer, which can't be had):
 * a marker at the tag's location, named by its title.
 */
package com.valrorio.meridian.tags;

import android.content.Context;
import android.graphics.PointF;

import com.valrorio.meridian.maps.Marker;

public class TagMarker extends Marker {

    private final TagBeacon tagBeacon;

    public TagMarker(Context context, TagBeacon tagBeacon) {
        super(0, 0);
        this.tagBeacon = tagBeacon;
        if (tagBeacon.getLocation() != null) {
            PointF point = tagBeacon.getLocation().getPoint();
            setPosition(point.x, point.y);
        }
        setName(tagBeacon.getTitle());
    }

    public TagBeacon getTagBeacon() {
        return tagBeacon;
    }
}
