/*
 * Stand-in for the Meridian SDK's location-sharing friend (the remote service can't be had):
 * plain data, equal by key. A friend who shares has a location.
 */
package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Friend {

    private final String key;
    private final String fullName;
    private final String photoUrl;
    private final FriendLocation location;

    public Friend(String key, String fullName, String photoUrl, FriendLocation location) {
        this.key = key;
        this.fullName = fullName;
        this.photoUrl = photoUrl;
        this.location = location;
    }

    public String getKey() {
        return key;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /** Null while the friend is not sharing a location. */
    public FriendLocation getLocation() {
        return location;
    }

    public boolean isInSameMapAndSharing(String mapId) {
        return location != null && location.getMapId() != null && location.getMapId().equals(mapId);
    }

    /** The friend's initials (up to two) in white, centred on a square of the given colour. */
    public Bitmap getInitialsBitmap(int width, int height, int textSize, int color) {
        StringBuilder initials = new StringBuilder();
        if (fullName != null) {
            for (String word : fullName.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(Character.toUpperCase(word.charAt(0)));
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initials.toString(), width / 2f, baseline, paint);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Friend && (key == null ? ((Friend) o).key == null : key.equals(((Friend) o).key));
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
