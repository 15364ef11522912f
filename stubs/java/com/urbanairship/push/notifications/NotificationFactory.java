// Stand-in for the Urban Airship push service's NotificationFactory base class (not served at the version the
// app uses): the app subclasses it to build the notification shown for a push message.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {
    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The notification to show for the message under the given id. */
    public abstract Notification createNotification(PushMessage message, int notificationId);

    /** The id to show the message's notification under. */
    public abstract int getNextId(PushMessage message);
}
