/*
 * Stand-in for the Meridian SDK's configuration singleton (the SDK itself can't be had).
 * Holds the application context and the API base URI; the map flags the app sets change nothing
 * in the stand-in map.
 */
package com.valrorio.meridian;

import android.content.Context;
import android.net.Uri;

import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

public class Meridian {

    /** A placeholder: runs and tests point the app at the content stand-in through its endpoint setting. */
    private static final Uri DEFAULT_API_BASE_URI = Uri.parse("http://localhost/api/");

    private static Meridian shared;

    private Context context;
    private Uri apiBaseUri = DEFAULT_API_BASE_URI;

    public static synchronized void configure(Context appContext) {
        getShared().context = appContext.getApplicationContext();
    }

    public static synchronized Meridian getShared() {
        if (shared == null) {
            shared = new Meridian();
        }
        return shared;
    }

    public Context getContext() {
        return context;
    }

    public Uri getAPIBaseUri() {
        return apiBaseUri;
    }

    public void setAPIBaseUri(Uri apiBaseUri) {
        this.apiBaseUri = apiBaseUri;
    }

    public void setAutoAdvanceRoutes(boolean autoAdvanceRoutes) {
    }

    public void setShowCompass(boolean showCompass) {
    }

    public void setPickerStyle(LevelPickerControl.PickerStyle pickerStyle) {
    }
}
