/*
 * Plays a white circular reveal. startFromLocation turns a screen point into view coordinates and
 * enters FILL_STARTED. It then animates radius from 0 to the farthest corner over 400 ms with
 * acceleration, invalidating on each frame so that onDraw paints the growing circle. When the
 * animator ends, the state becomes FINISHED and the whole view is painted. In NOT_STARTED nothing
 * is drawn, so the view stays see-through until a start. The state, centre and radius fields are
 * written by the animator callbacks and read by onDraw.
 */
package com.valrorio.appviewer.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * A circular fill that grows from a point on screen until it covers the view. Its listener hears
 * FILL_STARTED when the fill starts and FINISHED once the view is covered.
 */
public class RevealBackgroundView extends View {
    public static final int NOT_STARTED = 0;
    public static final int FILL_STARTED = 1;
    public static final int FINISHED = 2;

    private static final long FILL_DURATION_MS = 400;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = NOT_STARTED;
    private float centerX, centerY, radius;
    private OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context) {
        this(context, null);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /** Starts the fill from a point given in screen coordinates. */
    public void startFromLocation(int[] xyOnScreen) {
        final int[] own = new int[2];
        getLocationOnScreen(own);
        // Subtracting the view's own screen position gives view coordinates: a point at (130, 250)
        // on a view placed at (100, 50) becomes centre (30, 200).
        centerX = xyOnScreen[0] - own[0];
        centerY = xyOnScreen[1] - own[1];
        // The farthest corner from the centre: the fill covers the view when it reaches it.
        final float endRadius = (float) Math.hypot(Math.max(centerX, getWidth() - centerX), Math.max(centerY, getHeight() - centerY));
        // Resetting radius keeps the first FILL_STARTED frame from drawing the radius left by an
        // earlier fill.
        radius = 0;
        changeState(FILL_STARTED);
        final ValueAnimator animator = ValueAnimator.ofFloat(0, endRadius);
        animator.setDuration(FILL_DURATION_MS);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                changeState(FINISHED);
            }
        });
        animator.start();
    }

    /**
     * The field is set before the listener runs, so anything the listener triggers already sees
     * the new state.
     */
    private void changeState(int state) {
        this.state = state;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once finished, the view is painted as a full rectangle instead of the last circle.
        if (state == FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        } else if (state == FILL_STARTED) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
