package com.fenlatix.btslyricswallpaper;

import android.content.Context;

/**
 * Sizes for grids that adapt their column count to the screen.
 */
public final class LayoutUtils {

    /** Width of the reference screen, in dp, that the default column count is laid out for. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private LayoutUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        return true;
    }

    /** The reference screen width in pixels on this device. */
    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
