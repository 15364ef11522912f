// Stand-in for the Urban Airship push service's PushMessage (not served at the version the app uses):
// a received push, read from the Bundle it arrives in.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    /** The key of the alert text in the push bundle. */
    public static final String EXTRA_ALERT = "alert";
    /** The key of the link the push is about, if any. */
    public static final String EXTRA_LINK = "link";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = new Bundle(pushBundle);
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    /** The push's link, or null. */
    public String getLink() {
        return pushBundle.getString(EXTRA_LINK);
    }
}
