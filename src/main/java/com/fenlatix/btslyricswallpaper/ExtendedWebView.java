/*
 * A nested-scrolling web view that can report whether its content can still scroll left or right.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(final Context context) {
        super(context);
    }

    public ExtendedWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /* Whether the content can still scroll horizontally in the given direction. */
    public final boolean canScrollHorizontallyTowards(final int direction) {
        int scrollX = computeHorizontalScrollOffset();
        // How far the content can scroll horizontally.
        int scrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        // Content no wider than the view cannot scroll either way.
        if (0 == scrollRange) {
            return false;
        }

        // With range 600, moving right is allowed only while scrollX < 599, so offset 599 already
        // counts as the right edge; moving left is allowed while scrollX > 0.
        return direction < 0 ? scrollX > 0 : scrollX < (scrollRange - 1);
    }

}
