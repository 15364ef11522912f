/*
 * Stand-in for the Meridian SDK's map description (the SDK itself can't be had): a map's name
 * and the name of its group (the building), from the content server's map JSON.
 */
package com.valrorio.meridian.maps;

public class MapInfo {

    private final String name;
    private final String groupName;

    MapInfo(String name, String groupName) {
        this.name = name;
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }
}
