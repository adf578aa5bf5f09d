package com.fenlatix.btslyricswallpaper;

import android.content.Context;

/**
 * Stand-in for the in-app billing service, which is not rebuilt: it answers that nothing has been
 * bought, whatever the key.
 */
public final class Billing {

    private Billing() {
    }

    public static boolean isPurchased(Context context, String key) {
        return false;
    }
}
