/*
 * Static connectivity and feature helpers. checkConnectivity reads the active network, shows or
 * dismisses a shared Snackbar on the activity's content view, and returns whether a network is
 * connected. registerConnectivityChecker adds one broadcast receiver per activity class that
 * reruns that check on each connectivity change and passes the result to a listener;
 * unregisterConnectivityChecker removes it. Push is always reported as on, and notifications
 * follow the stored preference.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.HashMap;
import java.util.Map;

public class WhitelabelUtils {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("WhitelabelUtils");

    /**
     * Keyed by the activity's simple class name, so at most one checker exists per activity class,
     * not per instance.
     */
    static Map<String, ConnectivityChecker> connectivityCheckers = new HashMap<>();
    /**
     * One Snackbar shared across all activities; each warning reassigns it, and it is cleared once
     * connectivity returns.
     */
    static Snackbar connectivitySnackbar;

    public static boolean isPushEnabled() {
        return true;
    }

    public static boolean isUAEnabled() {
        // Tests a fixed literal, so it gives the same answer on every call.
        return !com.valrorio.meridian.internal.util.Strings.isNullOrEmpty("YOUR_UA_APP_KEY");
    }

    public static boolean areUserNotificationsEnabled() {
        return WhitelabelPrefsManager.shared().getAllowNotifications();
    }

    /**
     * A null active network means no network and gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean checkConnectivity(Context context, final Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected for the Snackbar, but the return
        // value below needs a fully connected one. So while connecting, the warning is hidden yet
        // false is returned.
        boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (connected) {
            if (connectivitySnackbar != null) {
                connectivitySnackbar.dismiss();
                connectivitySnackbar = null;
            }
            // The poor-link warning appears only on API 16 and later, and only in that detailed
            // state. It lasts LENGTH_LONG, while the no-connection warning stays until dismissed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && activeNetwork.getDetailedState() == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                connectivitySnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "You have a poor connection", Snackbar.LENGTH_LONG)
                .setAction("SETTINGS", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    }
                });

                connectivitySnackbar.show();
            }

        } else {
            connectivitySnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "You don't have connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("SETTINGS", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    });

            connectivitySnackbar.show();
        }

        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface ConnectivityListener {
        void connectionChange(boolean isConnected);
    }

    private static class ConnectivityChecker extends BroadcastReceiver {
        Activity activity;
        ConnectivityListener listener;

        ConnectivityChecker(Activity activity, ConnectivityListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
                // Uses the activity stored at registration for the Snackbar, and the broadcast's
                // context for the network lookup.
                boolean connected = checkConnectivity(context, activity);

                if (listener!=null)
                    listener.connectionChange(connected);
            }
        }
    }

    public static void registerConnectivityChecker(Activity activity, ConnectivityListener listener) {
        //first check if there's one
        if (connectivityCheckers.get(activity.getClass().getSimpleName()) != null) {
            // Passes the stored checker's own activity, so the identity check in unregister
            // matches and the old receiver is removed before the new one replaces it.
            unregisterConnectivityChecker(connectivityCheckers.get(activity.getClass().getSimpleName()).activity);
        }

        ConnectivityChecker checker = new ConnectivityChecker(activity, listener);
        connectivityCheckers.put(activity.getClass().getSimpleName(), checker);
        // The checker is put in the map before registering, and a registration failure is
        // swallowed, so it stays mapped either way.
        try {
            activity.registerReceiver(checker, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Throwable t) {
        }
    }

    /**
     * Does nothing unless the checker stored for this activity class is this activity's; that one
     * is removed from the map. Errors from unregistering are swallowed.
     */
    public static void unregisterConnectivityChecker(Activity activity) {
        try {
            if (connectivityCheckers.get(activity.getClass().getSimpleName()) != null && connectivityCheckers.get(activity.getClass().getSimpleName()).activity == activity) {
                connectivityCheckers.get(activity.getClass().getSimpleName()).listener = null; // to avoid listeners being fired before being unregistered
                activity.unregisterReceiver(connectivityCheckers.remove(activity.getClass().getSimpleName()));
            }
        } catch (Throwable t) {
        }
    }
}
