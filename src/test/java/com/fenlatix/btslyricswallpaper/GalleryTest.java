/*
 * Runs the same scenarios against three gallery activities, pairing each class with its asset
 * folder by index across GALLERIES and FOLDERS. Helpers start an activity through its whole
 * lifecycle, fetch a grid cell, and build its context menu into a ContextMenuBuilder to select the
 * first item of a group. Streams and assets are read to bytes for comparison. Tests cover
 * thumbnail binding, saving a photo as wallpaper through external storage and MediaStore, sharing
 * through a provider URI, the storage permission refusal and rationale flow, and opening the
 * tapped photo in the gallery's _Content screen.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Index-aligned with FOLDERS: entry g of one belongs with entry g of the other.
     */
    private static final Class<?>[] GALLERIES = {Gallery173440.class, Gallery173441.class, Gallery173442.class};
    private static final String[] FOLDERS = {"Gallery173440/gallery_83/", "Gallery173441/gallery_84/", "Gallery173442/gallery_85/"};
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static Activity start(int gallery) {
        // asSubclass fails fast if a listed class is not an Activity.
        return Robolectric.buildActivity(GALLERIES[gallery].asSubclass(Activity.class)).setup().get();
    }

    private static View cell(Activity activity, int position) {
        // Returns the laid-out view holder's view; a position with no holder would fail on null
        // here.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the cell and selects the context-menu item of the group (1 wallpaper, 3 share). */
    private static void selectContextItem(Activity activity, int position, int group) {
        // ContextMenuBuilder collects the items the cell's listener adds without showing any menu.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        cell(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The activity must report the selection as handled; the first item found in the
                // group is used.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Reads until end of stream, then closes it. The whole content is held in memory.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] asset(String path) throws IOException {
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }

    @Test
    public void gridBindsEveryThumbnailOffTheMainThread() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            final Activity activity = start(g);
            final int count = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
            // Every gallery shows three photos.
            assertEquals(3, count);
            for (int p = 0; p < count; p++) {
                final ImageView thumbnail = (ImageView) cell(activity, p).findViewById(R.id.thumbnail);
                // A tag is present while a thumbnail is still loading. This polls up to 500 times
                // at 10 ms (about 5 s) and idles the main looper each time, so results posted from
                // the background thread are applied.
                for (int wait = 0; thumbnail.getTag() != null && wait < 500; wait++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertNull(thumbnail.getTag());
                assertNotNull(thumbnail.getDrawable());
                // Thumbnails are laid out square.
                assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
            }
        }
    }

    @Test
    public void setAsWallpaperSavesThePhotoAndOffersItThroughMediaStore() throws Exception {
        // Granting the permission first means saving runs without any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Robolectric's MediaStore fake refuses the _data column, as scoped storage does; the app
        // targets API 28, whose MediaStore takes it. The resolver's own insert stands in.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "ARMY Lyrics BTS Fans");
        for (int g = 0; g < GALLERIES.length; g++) {
            final Activity activity = start(g);
            selectContextItem(activity, 1, 1);
            // The first gallery saves "wallpaper.jpg"; later ones add their index, giving
            // "wallpaper1.jpg" and "wallpaper2.jpg".
            final File saved = new File(folder, "wallpaper" + (g == 0 ? "" : g) + ".jpg");
            // Cell positions start at 0 and photo names at 1, so cell 1 is photo_2.
            assertArrayEquals(asset(FOLDERS[g] + "photo_2.jpg"), read(new FileInputStream(saved)));
            final Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            final Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            // The attach intent points at a row under the external images URI.
            assertTrue(attach.getDataString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
            final List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(activity.getContentResolver()).getInsertStatements();
            // The newest insert carries the saved file's absolute path in the DATA column.
            assertEquals(saved.getAbsolutePath(), inserts.get(inserts.size() - 1).getContentValues()
                    .getAsString(MediaStore.Images.Media.DATA));
        }
    }

    @Test
    public void shareHandsTheProviderUriWhichOpensThatPhoto() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            final Activity activity = start(g);
            // Cell 2, group 3 (share), so photo_3 is shared.
            selectContextItem(activity, 2, 3);
            final Intent chooser = shadowOf(activity).getNextStartedActivity();
            final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            final Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The provider path is the gallery's asset folder followed by the file name.
            assertEquals("content://com.fenlatix.btslyricswallpaper.provider.FileAssetProvider/" + FOLDERS[g] + "photo_3.jpg",
                    stream.toString());
            // Opening the shared URI through the resolver must return the asset's exact bytes.
            assertArrayEquals(asset(FOLDERS[g] + "photo_3.jpg"), read(activity.getContentResolver()
                    .openAssetFileDescriptor(stream, "r").createInputStream()));
        }
    }

    @Test
    public void refusedPermissionSavesNothingAndExplainsBeforeAskingAgain() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            final Activity activity = start(g);
            // No permission is granted here, so the first request goes out with code 2.
            selectContextItem(activity, 0, 1);
            final ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
            assertEquals(2, first.requestCode);
            assertEquals(Arrays.asList(WRITE), Arrays.asList(first.requestedPermissions));
            // Simulates the user refusing the request.
            activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});

            // After a refusal the rationale is shown first; only its positive button asks again.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
            selectContextItem(activity, 0, 1);
            // The same request object shows that no new request was made; the rationale dialog
            // comes first.
            assertSame(first, shadowOf(activity).getLastRequestedPermission());
            final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.file_save_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Only the positive button leads to a second request, which reuses code 2.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
            assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
            // No chooser may have been started, since nothing was saved.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
            }
            // Resets the rationale flag so the next gallery starts with a plain first request.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        }
        // The pictures folder is never created in any of the three galleries.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "ARMY Lyrics BTS Fans").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOpensTheTappedPhotoInTheGallerysOwnScreen() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            final Activity activity = start(g);
            cell(activity, 1).performClick();
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            // The detail screen's class is the gallery class name plus "_Content", and
            // index_position carries the tapped cell.
            assertEquals(GALLERIES[g].getName() + "_Content", intent.getComponent().getClassName());
            assertEquals(1, intent.getIntExtra("index_position", -1));
            final Activity content = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            assertEquals(activity.getTitle(), content.getTitle());
            // The photo view is the first child of the content root.
            final ImageView photo = (ImageView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
            final Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            // Pixel (10, 10) of each asset is compared with the shown bitmap; only photo_2 must
            // match, which relies on the three photos differing at that pixel.
            for (int p = 1; p <= 3; p++) {
                final byte[] jpeg = asset(FOLDERS[g] + "photo_" + p + ".jpg");
                final int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(10, 10);
                assertEquals(p == 2, pixel == shown.getPixel(10, 10));
            }
        }
    }
}
