/*
 * A Glide bitmap transformation that crops the centre square of an image to a circle. The target
 * sizes Glide passes are ignored; the side of the result is always the shorter side of the source.
 * getId includes the border width, so Glide caches each border width separately.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Crops the centre square of a bitmap to a circle, with an optional white border of the given width
 * in pixels.
 */
public class CropCircleTransformation implements Transformation<Bitmap> {
    private final BitmapPool bitmapPool;
    private final int borderWidth;

    public CropCircleTransformation(BitmapPool bitmapPool) {
        this(bitmapPool, 0);
    }

    public CropCircleTransformation(BitmapPool bitmapPool, int borderWidth) {
        this.bitmapPool = bitmapPool;
        this.borderWidth = borderWidth;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        final Bitmap source = resource.get();
        // The circle's diameter is the shorter side, so the circle fits the source without
        // stretching.
        final int size = Math.min(source.getWidth(), source.getHeight());
        // A pooled bitmap of the right size and config is reused when one is available; otherwise
        // a new one is allocated below.
        Bitmap result = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix centre = new Matrix();
        // The shader is moved so that the centre square lands at the origin. A 200x100 source
        // gives size 100 and a shift of (-50, 0), so columns 50 to 149 fill the circle.
        centre.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(centre);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        final Canvas canvas = new Canvas(result);
        final float radius = size / 2f;
        // Only pixels inside the circle are painted, leaving the ARGB_8888 corners outside it
        // transparent.
        canvas.drawCircle(radius, radius, radius, paint);
        if (borderWidth > 0) {
            final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(Color.WHITE);
            // A stroke is centred on its path, so the radius shrinks by half the width to keep the
            // border inside the bitmap. With a width of 4 and a radius of 50, the circle has
            // radius 48 and the stroke covers 46 to 50.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        // The result is wrapped with the pool, so Glide can return the bitmap to it once the
        // bitmap is no longer used.
        return BitmapResource.obtain(result, bitmapPool);
    }

    @Override
    public String getId() {
        return "CropCircleTransformation(borderWidth=" + borderWidth + ")";
    }
}
