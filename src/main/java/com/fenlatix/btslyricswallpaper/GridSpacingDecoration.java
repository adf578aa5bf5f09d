/*
 * Gives every grid cell the same inset on all four sides.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a thin gap around each cell of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context) {
        // The density is rounded to whole pixels: 1 px at density 1 and 3 px at density 3.
        // Neighbouring cells each add it, so inner gaps are twice this and the grid's edges get it
        // once.
        halfSpacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
