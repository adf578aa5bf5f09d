/*
 * Points PhotoContentActivity at this gallery's asset folder, its array of photo file names and
 * its title string, which together fill the photo screen.
 */
package com.fenlatix.btslyricswallpaper;

/**
 * The photo screen of Gallery173441.
 */
public class Gallery173441_Content extends PhotoContentActivity {

    @Override
    protected final String getPhotoFolder() {
        return "Gallery173441/gallery_84/";
    }

    @Override
    protected final int getPhotoFilesResId() {
        return R.array.Gallery173441_photo_files;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery173441_activity_title);
    }
}
