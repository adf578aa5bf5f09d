package com.fenlatix.btslyricswallpaper;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The "listening to" text screens share when a track describes nothing itself, and the menu
 * items that go with it.
 */
public final class ListeningText {

    private ListeningText() {
    }

    /**
     * The screen's title, followed by the track number when a track is current (index -1 means
     * none).
     */
    public static String getDefaultText(Activity activity, int index) {
        final String title = String.valueOf(activity.getTitle());
        return index < 0 ? title : title + " " + (index + 1);
    }

    /**
     * Returns true for an item it handled. No menu holds an item of its own yet, so every item is
     * left to the caller.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        return false;
    }
}
