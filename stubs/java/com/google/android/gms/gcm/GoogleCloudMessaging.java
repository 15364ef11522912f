// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, not served): no push service is reachable, so
// registration answers for the service with a registration id per sender, made once per install and kept in the
// stand-in's own preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration never reaches a server: the id is a random UUID saved in local preferences for each
 * sender list, and register never throws. The library's register asks the Google Cloud Messaging
 * servers and can throw IOException.
 */
public class GoogleCloudMessaging {
    private final SharedPreferences registrations;

    private GoogleCloudMessaging(Context context) {
        registrations = context.getSharedPreferences("gcm_registrations", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The registration id of this install for the senders. */
    public String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        String id = registrations.getString(senders, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            registrations.edit().putString(senders, id).commit();
        }
        return id;
    }
}
