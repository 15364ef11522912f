/*
 * Stand-in for the Meridian SDK's placemark (the SDK itself can't be had): plain data read
 * from the content server's placemark JSON (id, map_id, name, type, x, y, related_map_id).
 */
package com.valrorio.meridian.editor;

import org.json.JSONObject;

import java.io.Serializable;

public class Placemark implements Serializable {
    private static final long serialVersionUID = 1L;

    private EditorKey key;
    private String name;
    private String type;
    private float x;
    private float y;
    private boolean invalid;
    private boolean hideOnMap;
    private EditorKey relatedMapKey;

    /** A placemark without a position on its map is invalid. */
    public static Placemark fromJSON(JSONObject json, String appId) {
        Placemark placemark = new Placemark();
        placemark.key = EditorKey.forPlacemark(json.optString("id"), json.optString("map_id"), appId);
        placemark.name = json.optString("name", null);
        placemark.type = json.optString("type", null);
        double x = json.optDouble("x");
        double y = json.optDouble("y");
        placemark.invalid = Double.isNaN(x) || Double.isNaN(y);
        placemark.x = placemark.invalid ? 0 : (float) x;
        placemark.y = placemark.invalid ? 0 : (float) y;
        String relatedMapId = json.optString("related_map_id", null);
        placemark.relatedMapKey = relatedMapId == null ? null : EditorKey.forMap(relatedMapId, appId);
        return placemark;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean isHideOnMap() {
        return hideOnMap;
    }

    public void setHideOnMap(boolean hideOnMap) {
        this.hideOnMap = hideOnMap;
    }

    /** The map this placemark leads to (stairs, a lift), or null. */
    public EditorKey getRelatedMapKey() {
        return relatedMapKey;
    }
}
