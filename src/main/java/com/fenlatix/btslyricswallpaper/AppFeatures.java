package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * App-wide actions and feature flags.
 */
public final class AppFeatures {

    /** Setting a photo as wallpaper is offered unless this is true. */
    private static final boolean WALLPAPER_DISABLED = false;

    private AppFeatures() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }

    /** A chooser for sharing the app's name and its store page link as plain text. */
    public static Intent createShareIntent(Context context) {
        final String appName = context.getString(R.string.app_name);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id="
                + context.getPackageName());
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }

    /** Starts a mail composer through the given context, addressed and filled in. */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
}
