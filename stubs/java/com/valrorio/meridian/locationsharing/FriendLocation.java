/*
 * Stand-in for the Meridian SDK's shared friend location (the remote service can't be had): plain data.
 */
package com.valrorio.meridian.locationsharing;

public class FriendLocation {

    private final String appId;
    private final String mapId;
    private final Double x;
    private final Double y;

    public FriendLocation(String appId, String mapId, Double x, Double y) {
        this.appId = appId;
        this.mapId = mapId;
        this.x = x;
        this.y = y;
    }

    public String getAppId() {
        return appId;
    }

    public String getMapId() {
        return mapId;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
}
