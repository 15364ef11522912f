/*
 * A static helper with no instances that turns a picked image's content URI into a file URI when
 * the media store can report a file path for it.
 */
package com.valrorio.appviewer.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Image helpers.
 */
public final class Images {
    private Images() {
    }

    /**
     * The file of a picked image as a file URI when the media store knows its path; otherwise the
     * picked URI itself, which the resolver can open.
     */
    public static Uri getPhotoUri(ContentResolver contentResolver, Uri pickedUri) {
        // Only the DATA column, which holds the file path, is asked for; the resolver may return
        // null, which is answered with the picked URI.
        final Cursor cursor = contentResolver.query(pickedUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return pickedUri;
        }
        try {
            // An empty cursor or a null path, as with images that exist only as content, falls
            // back to the picked URI.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.fromFile(new File(cursor.getString(0)));
            }
            return pickedUri;
        } finally {
            // The finally block closes the cursor on every return path.
            cursor.close();
        }
    }
}
