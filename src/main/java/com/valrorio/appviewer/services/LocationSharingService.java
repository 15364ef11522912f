/*
 * Keeps a started, unbound service registered as a listener on the shared location-sharing object
 * from its start until it is destroyed. While registered, it removes the posting notification
 * whenever location posting stops.
 */
package com.valrorio.appviewer.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.valrorio.appviewer.activities.FriendsFragment;
import com.valrorio.meridian.locationsharing.LocationSharing;

public class LocationSharingService extends Service implements LocationSharing.Listener {
    public LocationSharingService() {
    }

    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, LocationSharingService.class);
    }

    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on every start request, so repeated starts call addListener again with this same
        // instance.
        LocationSharing.shared().addListener(this);
        // Asks the system to restart the service after it is killed and to redeliver the last
        // intent, which registers the listener again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Unregisters before the service goes away, so the shared object stops calling back into a
        // destroyed service.
        LocationSharing.shared().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPostingLocationUpdatesStarted() {

    }

    @Override
    public void onPostingLocationUpdatesStopped() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(FriendsFragment.POSTING_NOTIFICATION_ID);
        }
    }
}
