/*
 * Stand-in for the Meridian SDK's location value (the SDK itself can't be had): a point on a map.
 */
package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

public class MeridianLocation {

    private final EditorKey mapKey;
    private final float x;
    private final float y;

    public MeridianLocation(EditorKey mapKey, float x, float y) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public PointF getPoint() {
        return new PointF(x, y);
    }
}
