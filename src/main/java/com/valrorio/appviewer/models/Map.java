/*
 * Parses a map entry from JSON: a required id, and a default flag that reads as false when the key
 * is absent.
 */
package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the app's maps; the app opens the one flagged "default" first.
 */
public class Map {
    private String id;
    private boolean defaultMap;

    public static Map fromJSON(JSONObject json) throws JSONException {
        Map map = new Map();
        // Throws JSONException when id is missing.
        map.id = json.getString("id");
        map.defaultMap = json.optBoolean("default", false);
        return map;
    }

    public String getId() {
        return id;
    }

    public boolean isDefaultMap() {
        return defaultMap;
    }
}
