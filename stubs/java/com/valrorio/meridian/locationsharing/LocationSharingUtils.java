/*
 * Stand-in for the Meridian SDK's location-sharing helpers (the SDK itself can't be had).
 */
package com.valrorio.meridian.locationsharing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationSharingUtils {

    private LocationSharingUtils() {
    }

    /** The sharing friends grouped by the id of the map they are on. */
    public static Map<String, List<Friend>> friendsByMap(List<Friend> friends) {
        Map<String, List<Friend>> byMap = new LinkedHashMap<>();
        for (Friend friend : friends) {
            FriendLocation location = friend.getLocation();
            if (location == null) {
                continue;
            }
            List<Friend> onMap = byMap.get(location.getMapId());
            if (onMap == null) {
                onMap = new ArrayList<>();
                byMap.put(location.getMapId(), onMap);
            }
            onMap.add(friend);
        }
        return byMap;
    }
}
