/*
 * Draws a ring behind a font-icon glyph. init makes the anti-aliased paint a transparent
 * stroke-only pen, 2 dp wide in pixels, so no ring shows until setStrokeColor gives it a colour
 * and invalidates. onDraw paints the circle first and then lets FontIconView draw the glyph over
 * it.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.shamanland.fonticon.FontIconView;

/**
 * A glyph of the app's icon font (icons.ttf) inside a circle drawn with the stroke colour.
 */
public class IconView extends FontIconView {
    private static final float STROKE_WIDTH_DP = 2;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(Context context) {
        super(context);
        init();
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokePaint.setStyle(Paint.Style.STROKE);
        // Multiplying by density turns dp into pixels: at density 3 the stroke is 6 px wide.
        strokePaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.TRANSPARENT);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so the radius is pulled in by half the stroke width to
        // keep the outer edge inside the view. A 48 px view with a 6 px stroke gets radius 24 - 3
        // = 21, and the outer edge lands at 24.
        final float inset = strokePaint.getStrokeWidth() / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - inset, strokePaint);
        super.onDraw(canvas);
    }
}
