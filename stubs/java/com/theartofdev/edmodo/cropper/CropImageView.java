/*
 * Stand-in for the Android Image Cropper library's crop view (not served at a version the app's calls fit).
 * Shows a bitmap fitted in the view and crops its largest centred window of a fixed aspect ratio (or the
 * whole image).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop window can't be moved or resized, and no window frame or guidelines are drawn, unlike
 * the library's view. The only constructor takes just a Context, so the view can't be inflated
 * from XML.
 */
public class CropImageView extends View {

    public enum CropShape {
        RECTANGLE, OVAL
    }

    private final Matrix matrix = new Matrix();
    /** The crop window in bitmap pixels. */
    private final RectF crop = new RectF();
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    /** Shows the bitmap with the largest centred window of aspectX:aspectY (the whole image when either is 0 or less). */
    public void setImageBitmap(Bitmap bitmap, int aspectX, int aspectY) {
        this.bitmap = bitmap;
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if (w * aspectY / aspectX <= h) {
                h = w * aspectY / aspectX;
            } else {
                w = h * aspectX / aspectY;
            }
        }
        float left = (bitmap.getWidth() - w) / 2f, top = (bitmap.getHeight() - h) / 2f;
        crop.set(left, top, left + w, top + h);
        invalidate();
    }

    /** The part of the bitmap inside the crop window. */
    public Bitmap getCroppedImage() {
        int left = Math.round(crop.left), top = Math.round(crop.top);
        int width = Math.min(Math.round(crop.width()), bitmap.getWidth() - left);
        int height = Math.min(Math.round(crop.height()), bitmap.getHeight() - top);
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, width), Math.max(1, height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        canvas.drawBitmap(bitmap, matrix, null);
    }
}
