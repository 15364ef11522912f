/*
 * Stand-in for the Meridian SDK's level picker (part of the map renderer, which can't be had).
 * It keeps the friends to show per map.
 */
package com.valrorio.meridian.maps.levelpicker;

import com.valrorio.meridian.locationsharing.Friend;

import java.util.List;
import java.util.Map;

public class LevelPickerControl {

    public enum PickerStyle {
        PICKER_SEARCH, PICKER_LIST
    }

    private Map<String, List<Friend>> friendsByMap;

    /** @param friendsByMap friends by the id of the map they are on */
    public void showFriends(Map<String, List<Friend>> friendsByMap) {
        this.friendsByMap = friendsByMap;
    }
}
