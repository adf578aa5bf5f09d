package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the attribute gives in the context's theme. */
    public static int getAttrColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The resource id the attribute refers to in the context's theme, or 0 when it has none. */
    public static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the themed context. */
    public static int getTextColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The base colour faded by the alpha of the theme's secondary text colour. */
    public static int getSecondaryColor(Context themedContext, int baseColor) {
        final int secondary = getAttrColor(themedContext, android.R.attr.textColorSecondary);
        return Color.argb(Color.alpha(baseColor) * Color.alpha(secondary) / 255,
                Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /** Black or white, whichever stands out more against the colour. */
    public static int contrastColor(int color) {
        final int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }
}
