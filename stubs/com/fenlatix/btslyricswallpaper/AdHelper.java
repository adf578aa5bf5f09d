package com.fenlatix.btslyricswallpaper;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads service, which is not rebuilt: no ad is requested or shown, and the ad
 * layouts stay empty. It only lets the screens that call it run.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would put a banner or content ad into the screen's ad layout. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would set up the ads service for the screens that follow. */
    public static void prepareAds() {
    }

    /** Would refresh the ads after a screen comes back. */
    public static void refresh() {
    }
}
