/*
 * Stand-in for the Meridian SDK's campaign push registration (a remote service that can't be had):
 * it keeps the registration key it is given.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.util.Log;

public final class CampaignPush {

    private static volatile String registrationKey;

    private CampaignPush() {
    }

    public static void setGCMRegistrationKey(Context context, String regId) {
        registrationKey = regId;
        Log.i("CampaignPush", "push registration key set");
    }
}
