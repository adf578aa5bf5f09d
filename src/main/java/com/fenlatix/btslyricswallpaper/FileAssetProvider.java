/*
 * Read-only content provider that serves files from the app's assets, using the URI path as the
 * asset name. Open requests go through the asset manager loaded in onCreate, and a missing path or
 * failed open becomes a FileNotFoundException. query returns one row with name, MIME type and,
 * when it can be read, size. Insert, update, delete and openFile do nothing, and every URI reports
 * the JPEG type.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate; every open and query reads through it.
     */
    private AssetManager assetManager;

    /**
     * Builds the localized error text, with the URI, through the application instance.
     */
    private static String buildUnableToOpenMessage(final Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Changes are not supported, so no rows are affected.
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        // The same MIME type is returned for any URI, whatever the asset is.
        return "image/jpeg";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = this.getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        // The leading slash is stripped: "/images/a.jpg" becomes asset name "images/a.jpg". An
        // empty or null path leaves path null.
        final String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            // openFd gives a descriptor into the APK; compressed assets make it throw, which
            // becomes FileNotFoundException.
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter, final Bundle opts) throws FileNotFoundException {
        // Same path rule and error handling as openAssetFile; the MIME filter and options are
        // ignored.
        final String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        // Stays 0 when the path is empty or the asset cannot be opened.
        long length = 0;

        if (path != null) {
            try {
                AssetFileDescriptor fd = assetManager.openFd(path);

                if (fd != null) {
                    length = fd.getLength();

                    try {
                        // The descriptor is opened only to read its length, so it is closed at
                        // once.
                        fd.close();
                    } catch (IOException ignored) {
                        /* Nothing to do */
                    }
                }
            } catch (IOException ignored) {
                /* Nothing to do */
            }
        }

        // The SIZE column appears only when a nonzero length was found.
        final String[] defaultProjection = (length != 0) ? new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        } : new String[] {
                OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA
        };

        final MatrixCursor result = new MatrixCursor(defaultProjection);

        // Values must follow the column order above; the last path segment serves as both display
        // name and data value.
        final Object[] values = (length == 0) ? new Object[] {
            uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()
        } : new Object[] {
            uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()
        };

        result.addRow(values);

        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

}
