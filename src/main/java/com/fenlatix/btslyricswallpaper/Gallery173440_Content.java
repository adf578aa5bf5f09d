/*
 * Gives PhotoContentActivity the asset folder, the array resource that lists the photo files, and
 * the title string for this gallery's photo screen.
 */
package com.fenlatix.btslyricswallpaper;

/**
 * The photo screen of Gallery173440.
 */
public class Gallery173440_Content extends PhotoContentActivity {

  @Override
  protected final String getPhotoFolder() {
    return "Gallery173440/gallery_83/";
  }

  @Override
  protected final int getPhotoFilesResId() {
    return R.array.Gallery173440_photo_files;
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Gallery173440_activity_title);
  }
}
