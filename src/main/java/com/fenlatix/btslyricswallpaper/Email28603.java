/*
 * Fills an email's address, subject and body from string resources and hands them to the app's
 * email helper.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.content.res.Resources;

public class Email28603 {

    public void runIntent(Context context) {
        // Reads strings through the application context, not the caller's.
        Resources appResources = context.getApplicationContext().getResources();

        AppFeatures.sendEmail(
                context,
                appResources.getString(R.string.Email28603_address),
                appResources.getString(R.string.Email28603_subject),
                appResources.getString(R.string.Email28603_text)
        );
    }
}
