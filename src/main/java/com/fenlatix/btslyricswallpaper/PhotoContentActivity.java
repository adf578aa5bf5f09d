package com.fenlatix.btslyricswallpaper;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * A gallery's photo screen, opened by a tap on its grid: shows the photo at the started intent's
 * "index_position", scaled to fit the screen. Each gallery's screen names its asset folder, its
 * array of photo files and its title; the other hooks answer as the galleries do. A position
 * outside the array (-1 while a cell is rebound) shows no photo.
 */
public abstract class PhotoContentActivity extends AndromoActivity {

    private static final AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

    protected ImageView photoView;

    /** The gallery's asset folder, ending in a slash. */
    protected abstract String getPhotoFolder();

    /** The gallery's array of photo files, the one its getPhotoPath reads. */
    protected abstract int getPhotoFilesResId();

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Photo Index";
    }

    @Override
    protected final boolean isAccessAllowed() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected void setupContentView() {
        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(photoView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int index = getIntent().getIntExtra("index_position", -1);
        final String[] photoFiles = getResources().getStringArray(getPhotoFilesResId());
        if (index < 0 || index >= photoFiles.length) {
            return;
        }
        try (InputStream in = getAssets().open(getPhotoFolder() + photoFiles[index])) {
            photoView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // No photo is shown.
        }
    }
}
