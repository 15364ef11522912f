/*
 * Stand-in for the Meridian SDK's search result (the SDK itself can't be had): the picked placemark.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;

import java.io.Serializable;

public class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Placemark placemark;

    SearchResult(Placemark placemark) {
        this.placemark = placemark;
    }

    public Placemark getPlacemark() {
        return placemark;
    }
}
