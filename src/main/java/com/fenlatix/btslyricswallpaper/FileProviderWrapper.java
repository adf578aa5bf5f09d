/*
 * Adds nothing to the support library FileProvider.
 */
package com.fenlatix.btslyricswallpaper;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
