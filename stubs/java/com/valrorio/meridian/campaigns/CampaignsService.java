/*
 * Stand-in for the Meridian SDK's beacon campaign monitoring (a device and remote service that
 * can't be had): it records which app is monitored; a reset answers on the main thread.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

public final class CampaignsService {

    private static volatile EditorKey monitoredApp;

    private CampaignsService() {
    }

    public static void startMonitoring(Context context, EditorKey appKey) {
        monitoredApp = appKey;
    }

    public static void stopMonitoring(Context context, boolean force) {
        monitoredApp = null;
    }

    /** No campaign timeouts are kept here, so there is nothing to clear. */
    public static void resetAllCampaigns(Context context, EditorKey appKey,
            final MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        });
    }
}
