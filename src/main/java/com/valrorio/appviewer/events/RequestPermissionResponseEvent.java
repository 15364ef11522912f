/*
 * Wraps a permission request's code and its per-permission grant results as an event. Only the
 * static response factory fills it, and the getters read it back.
 */
package com.valrorio.appviewer.events;

/**
 * A permission result that MainActivity does not handle itself, handed on to the screens.
 */
public class RequestPermissionResponseEvent extends BaseEvent {
    private int requestCode;
    private int[] grantResults;

    public static RequestPermissionResponseEvent response(int requestCode, String[] permissions, int[] grantResults) {
        RequestPermissionResponseEvent ev = new RequestPermissionResponseEvent();
        ev.requestCode = requestCode;
        // The caller's array is stored by reference, so later writes to it show through
        // getGrantResults.
        ev.grantResults = grantResults;
        return ev;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
