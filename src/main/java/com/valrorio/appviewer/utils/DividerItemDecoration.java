/*
 * Adds nothing to the support library's DividerItemDecoration. The constructor passes context and
 * orientation straight through, so the divider drawable is the theme's listDivider.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;

/**
 * The theme's list divider between the rows of a RecyclerView laid out in the given orientation
 * (LinearLayoutManager.VERTICAL or HORIZONTAL).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
