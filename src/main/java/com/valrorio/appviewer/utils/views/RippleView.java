/*
 * Adds a press ripple to a RelativeLayout. Each ACTION_DOWN stores the touch point and starts a
 * fresh 300 ms animation of radius from 0 to the view's diagonal. dispatchDraw paints the circle
 * after the children, so it lies over them, but only while the view is pressed.
 * drawableStateChanged invalidates on press and on release, so the circle disappears as soon as
 * the press ends, even while the animation is still running.
 */
package com.valrorio.appviewer.utils.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The root of list rows: while pressed, a translucent circle grows from the touched point over
 * its children.
 */
public class RippleView extends RelativeLayout {
    private static final int RIPPLE_COLOR = 0x33000000;
    private static final long RIPPLE_DURATION_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX, touchY, radius;
    private ValueAnimator animator;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(RIPPLE_COLOR);
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            // A new press cancels the running animator, so two animators never write radius at
            // once.
            if (animator != null) {
                animator.cancel();
            }
            // No point inside the view is farther than the diagonal from any corner, so the circle
            // always ends up covering the whole view.
            animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
            animator.setDuration(RIPPLE_DURATION_MS);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    radius = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
        // The event still goes through RelativeLayout's own handling, which manages clicks and the
        // pressed state that dispatchDraw checks.
        return super.onTouchEvent(event);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isPressed()) {
            canvas.drawCircle(touchX, touchY, radius, paint);
        }
    }
}
