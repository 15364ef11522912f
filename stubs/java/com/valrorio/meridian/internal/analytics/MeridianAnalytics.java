/*
 * Stand-in for the Meridian SDK's analytics (a remote service that can't be had): it logs
 * the screens and events it is given.
 */
package com.valrorio.meridian.internal.analytics;

import android.util.Log;

public final class MeridianAnalytics {

    private static final String TAG = "MeridianAnalytics";
    private static volatile String appId;

    private MeridianAnalytics() {
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void screen(String name) {
        Log.i(TAG, "app " + appId + " screen: " + name);
    }

    public static void event(String category, String action) {
        Log.i(TAG, "app " + appId + " event: " + category + " / " + action);
    }
}
