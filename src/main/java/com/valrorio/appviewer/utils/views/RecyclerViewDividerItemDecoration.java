/*
 * Gives DividerItemDecoration a constructor that takes a style. Every instance is the
 * vertical-list divider built from the context, whichever Style is passed.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.valrorio.appviewer.utils.DividerItemDecoration;

/**
 * A divider at the given side of each row of a RecyclerView.
 */
public class RecyclerViewDividerItemDecoration extends DividerItemDecoration {
    public enum Style {
        BOTTOM
    }

    public RecyclerViewDividerItemDecoration(Context context, Style style) {
        // BOTTOM, the only style: a line under each row of a vertical list.
        super(context, LinearLayoutManager.VERTICAL);
    }
}
