/*
 * Stand-in for the Meridian SDK's placemark marker options (part of the map renderer, which can't be had).
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;

public class PlacemarkMarkerOptions {

    private String label;
    private float textSizeInDP;

    private PlacemarkMarkerOptions() {
    }

    public static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
        PlacemarkMarkerOptions options = new PlacemarkMarkerOptions();
        options.label = placemark.getName();
        return options;
    }

    public void setTextSizeInDP(float textSizeInDP) {
        this.textSizeInDP = textSizeInDP;
    }

    String getLabel() {
        return label;
    }
}
