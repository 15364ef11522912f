// Stand-in for the Urban Airship push service's PushManager (not served at the version the app uses):
// keeps the user's notification switch and the factory that builds notifications for push messages, and shows
// a push delivered to it (by a run or a test, as the service would) while user notifications are enabled.
package com.urbanairship;

import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

/**
 * No factory is set by default, unlike the library's default notification factory, so deliver
 * needs setNotificationFactory first.
 */
public class PushManager {
    private boolean userNotificationsEnabled;
    private NotificationFactory notificationFactory;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    /** A received push: posted as the registered factory builds it, or dropped while user notifications are off. */
    public void deliver(PushMessage message) {
        if (!userNotificationsEnabled) {
            return;
        }
        int id = notificationFactory.getNextId(message);
        NotificationManager manager = (NotificationManager) notificationFactory.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notificationFactory.createNotification(message, id));
    }
}
