/*
 * Stand-in for the Meridian SDK's location-sharing error (the remote service can't be had).
 */
package com.valrorio.meridian.locationsharing;

public class LocationSharingException extends Exception {

    public LocationSharingException(String message) {
        super(message);
    }
}
