// Stand-in for the Urban Airship push service's PushMessage (not served at the version the app uses):
// a received push, read from the Bundle it arrives in.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    /** The key of the alert text in the push bundle. */
    public static final String EXTRA_ALERT = "alert";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = new Bundle(pushBundle);
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    /** Every extra of the push, the alert included. */
    public Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }
}
