/*
 * Stand-in for the Meridian SDK's auto-fitting text view (the SDK itself can't be had): a plain TextView.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutofitTextView extends TextView {

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
