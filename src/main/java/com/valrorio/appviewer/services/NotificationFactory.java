/*
 * Turns an incoming push message into a system notification. The title is the app's name, the text
 * is the message's alert, and a tap starts StartupActivity with the push link as its data. On
 * Android O and later the notification channel is created before every build. getNextId hands out
 * increasing ids that are stored in the default shared preferences, so each push gets its own
 * notification, and each notification gets its own tap intent through the same id.
 */
package com.valrorio.appviewer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.activities.StartupActivity;
import com.urbanairship.push.PushMessage;

/**
 * Builds the notification shown for a push message: the app's name as title, the alert as text,
 * and a tap that opens the app on the push's link, if any.
 */
public class NotificationFactory extends com.urbanairship.push.notifications.NotificationFactory {
    private static final String CHANNEL_ID = "push";
    private static final String PREF_LAST_ID = "pref_push_last_notification_id";

    public NotificationFactory(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        final Context context = getContext();
        final String appName = context.getString(R.string.app_name);
        // Channels exist only from API 26; calling createNotificationChannel again with the same
        // id does not reset a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
        // activity. A push without a link gives null data, so the app opens normally.
        final Intent intent = new Intent(context, StartupActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(message.getLink() != null ? Uri.parse(message.getLink()) : null);
        // Using notificationId as the request code keeps each notification's PendingIntent
        // distinct. With one shared code, FLAG_UPDATE_CURRENT would rewrite the link of earlier
        // notifications. FLAG_IMMUTABLE stops the receiver from changing the intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(message.getAlert())
                .setSmallIcon(R.drawable.wl_icon_generic)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /** Each message gets its own notification; the last id is kept in the preferences, so ids stay distinct across processes. */
    @Override
    public synchronized int getNextId(PushMessage message) {
        // synchronized and commit together make read, increment and store one step within this
        // process, so two pushes never get the same id.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The first id is 1, because the stored value defaults to 0 and is incremented before use.
        int id = prefs.getInt(PREF_LAST_ID, 0) + 1;
        // commit writes synchronously, so the new id is stored before the notification that uses
        // it appears.
        prefs.edit().putInt(PREF_LAST_ID, id).commit();
        return id;
    }
}
