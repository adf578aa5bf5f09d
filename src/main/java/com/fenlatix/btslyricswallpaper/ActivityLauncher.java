/*
 * Static helper that starts one activity from another; its private constructor stops it being
 * instantiated.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
