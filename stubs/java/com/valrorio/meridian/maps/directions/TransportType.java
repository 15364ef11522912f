/*
 * Stand-in for the Meridian SDK's transport types (routing is a remote service that can't be had).
 */
package com.valrorio.meridian.maps.directions;

public enum TransportType {
    WALKING, ACCESSIBLE
}
