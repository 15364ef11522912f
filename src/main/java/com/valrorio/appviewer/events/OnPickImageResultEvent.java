/*
 * Carries one image Uri to subscribers; photoUri() is the only way to set it, and it may be null.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

/**
 * Carries the cropped image picked for the friends profile.
 */
public class OnPickImageResultEvent extends BaseEvent {
    private Uri photoUri;

    public static OnPickImageResultEvent photoUri(Uri photoUri) {
        OnPickImageResultEvent ev = new OnPickImageResultEvent();
        ev.photoUri = photoUri;
        return ev;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }
}
