package com.fenlatix.btslyricswallpaper;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo becomes the wallpaper where the platform leaves a choice.
 */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    /** True to use the "Set as" chooser even below API 9; there the photo is set directly. */
    public static boolean isChooserRequired() {
        return false;
    }

    /**
     * True to open the system's wallpaper picker when no app takes the "Set as" chooser; without
     * it the photo is set directly through WallpaperManager.
     */
    public static boolean hasFallback() {
        return false;
    }

    public static void runFallback(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
