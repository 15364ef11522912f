// Stand-in for the Urban Airship push service's UAirship entry point (not served at the version the app uses):
// it holds the configuration and the PushManager that receives pushes.
package com.urbanairship;

import android.app.Application;

public class UAirship {
    private static UAirship shared;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    /** Called once per process, from Application.onCreate. */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        // The application argument is ignored, and a second call replaces the instance, whereas
        // the library keeps only the first takeOff.
        shared = new UAirship(options);
    }

    public static synchronized boolean isFlying() {
        return shared != null;
    }

    /** @throws IllegalStateException before takeOff. */
    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
