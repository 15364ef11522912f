/*
 * Stand-in for the Meridian SDK's map options (part of the map renderer, which can't be had):
 * a serializable bag of display settings.
 */
package com.valrorio.meridian.maps;

import java.io.Serializable;

public class MapOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean HIDE_MAP_LABEL;
    public boolean HIDE_LEVELS_CONTROL;
    public int ACCENT_COLOR = 0xFF1E88E5;
    public float PLACEMARK_FONT_SIZE = 12;

    private MapOptions() {
    }

    public MapOptions(MapOptions other) {
        set(other);
    }

    /** A new instance with the default settings. */
    public static MapOptions getDefaultOptions() {
        return new MapOptions();
    }

    /** Copies every setting of the other options. */
    public void set(MapOptions other) {
        HIDE_MAP_LABEL = other.HIDE_MAP_LABEL;
        HIDE_LEVELS_CONTROL = other.HIDE_LEVELS_CONTROL;
        ACCENT_COLOR = other.ACCENT_COLOR;
        PLACEMARK_FONT_SIZE = other.PLACEMARK_FONT_SIZE;
    }
}
