/*
 * Static colouring helpers. Tints use PorterDuff SRC_IN, which keeps each pixel's alpha and
 * replaces its colour, so an icon keeps its shape in the new colour. setBadgeCount puts a private
 * BadgeDrawable into an icon's badge layer. darker and alphaColor compute packed ARGB ints.
 * setOverflowButtonColor walks the window's view tree to reach every Toolbar.
 */
package com.valrorio.appviewer.utils.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valrorio.appviewer.R;

/**
 * Colouring helpers for views, drawables and the window.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void tintImageView(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // mutate gives this drawable its own state first; without it, the filter would also reach
        // other drawables loaded from the same resource.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Tints the view's background, or gives it a plain background of the colour when it has none. */
    public static void tintBackground(View view, int color) {
        if (view.getBackground() == null) {
            view.setBackgroundColor(color);
        } else {
            tintDrawable(view.getBackground(), color);
        }
    }

    /** Shows the count on the R.id.ic_badge layer of the icon; a count of 0 or less shows no badge. */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        final Drawable layer = icon.findDrawableByLayerId(R.id.ic_badge);
        // An existing BadgeDrawable is reused and only its count changes; any other drawable in
        // that layer is replaced by a new badge.
        final BadgeDrawable badge = layer instanceof BadgeDrawable ? (BadgeDrawable) layer : new BadgeDrawable(context);
        badge.count = count;
        // The LayerDrawable is mutated before its layer is swapped, so the swap stays with this
        // icon instance.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
        // The icon redraws so the new count shows.
        icon.invalidateSelf();
    }

    /** Colours the status bar (API 21+; earlier versions keep theirs). */
    public static void tintStatusBar(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** The colour with its red, green and blue channels multiplied by factor (alpha kept). */
    public static int darker(int color, float factor) {
        // Each colour channel is scaled and rounded: 0xFF804020 with factor 0.5 gives 0xFF402010.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }

    /** The colour with its alpha replaced by alpha, on the 0-255 scale. */
    public static int alphaColor(int color, int alpha) {
        // The mask keeps the low 24 bits of RGB and the alpha is shifted into the top byte:
        // 0xFF336699 with alpha 0x80 gives 0x80336699.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Tints the overflow ("more") icon of every toolbar in the activity's window. */
    public static void setOverflowButtonColor(Activity activity, int color) {
        tintOverflowIcons(activity.getWindow().getDecorView(), color);
    }

    private static void tintOverflowIcons(View view, int color) {
        // The walk is depth-first and stops at a Toolbar without looking into its children. Views
        // that are neither toolbars nor groups are left alone.
        if (view instanceof Toolbar) {
            final Drawable overflowIcon = ((Toolbar) view).getOverflowIcon();
            if (overflowIcon != null) {
                tintDrawable(overflowIcon, color);
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintOverflowIcons(group.getChildAt(i), color);
            }
        }
    }

    /** A red disc in the top-right corner with the count in white; it ignores tints of its layer-list. */
    private static class BadgeDrawable extends Drawable {
        private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textBounds = new Rect();
        /**
         * The count is set by setBadgeCount and read afresh on every draw.
         */
        int count;

        BadgeDrawable(Context context) {
            discPaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The text size is 10 sp; scaledDensity includes the user's font scale.
            textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
            textPaint.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            // A count of 0 or less draws nothing, while the layer itself stays in place.
            if (count <= 0) {
                return;
            }
            final Rect bounds = getBounds();
            // The disc radius is a quarter of the shorter side, and its centre sits one radius in
            // from the top and the right. Bounds of 48×48 at (0,0) give radius 12 and centre (36,
            // 12).
            final float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            final float cx = bounds.right - radius;
            final float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, discPaint);
            final String text = String.valueOf(count);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Align.CENTER centres the text horizontally at cx. The baseline is moved down by half
            // the measured text height, so the digits sit about the disc's centre.
            canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
