package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * App-wide actions and feature flags.
 */
public final class AppFeatures {

    private AppFeatures() {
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
