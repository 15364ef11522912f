/*
 * Stand-in for the Meridian SDK's level picker (part of the map renderer, which can't be had).
 */
package com.valrorio.meridian.maps.levelpicker;

public class LevelPickerControl {

    public enum PickerStyle {
        PICKER_SEARCH, PICKER_LIST
    }
}
