// Stand-in for the Urban Airship push service's PlayServicesUtils (not served at the version the app uses).
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The library's handleAnyPlayServicesError can show a dialog that resolves a Play services error.
 * Here it shows none.
 */
public class PlayServicesUtils {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /** True when the Play Store app is installed on the device. */
    public static boolean isGooglePlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Play services are not part of this build, so there is no error they could resolve: does nothing. */
    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
