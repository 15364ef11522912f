/*
 * Describes a toolbar subtitle change: toolbar() sets show to true and fills both names, while
 * hide() builds an empty event.
 */
package com.valrorio.appviewer.events;

/**
 * Shows the map's building and map name as the toolbar subtitle, or hides it.
 */
public class ToolbarDropdownEvent extends BaseEvent {
    private boolean show;
    private String buildingName;
    private String mapName;

    public static ToolbarDropdownEvent toolbar(String buildingName, String mapName) {
        ToolbarDropdownEvent ev = new ToolbarDropdownEvent();
        ev.show = true;
        ev.buildingName = buildingName;
        ev.mapName = mapName;
        return ev;
    }

    public static ToolbarDropdownEvent hide() {
        // All fields keep their defaults: show is false and both names are null, so handlers must
        // check isShow before reading names.
        return new ToolbarDropdownEvent();
    }

    public boolean isShow() {
        return show;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getMapName() {
        return mapName;
    }
}
