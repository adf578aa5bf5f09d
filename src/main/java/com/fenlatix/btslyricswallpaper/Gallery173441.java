/*
 * Shows a grid of bundled asset images and lets the user open one, share it, or make it the
 * wallpaper. onCreate sizes square thumbnails from the display, builds the grid and hands
 * PhotoAdapter the index array. A tap goes through onPhotoClick to a detail screen, and a long
 * press opens a context menu whose choices land in onContextItemSelected. Setting a wallpaper
 * first checks the storage write permission, keeping the position in pendingPosition so
 * onRequestPermissionsResult can resume it; setAsWallpaper then either streams the asset to
 * WallpaperManager or copies it to the public pictures folder and offers it through a "set as"
 * chooser. wallpaperPending is raised before each direct set and cleared by
 * WallpaperChangeReceiver, which shows the success toast.
 */
package com.fenlatix.btslyricswallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery173441 extends AndromoActivity implements OnPhotoClickListener {

    /**
     * Read once when the class loads; when false, the wallpaper menu item is never added and both
     * wallpaper methods return at once.
     */
    private static final boolean wallpaperEnabled = !AppFeatures.isWallpaperDisabled();
    /**
     * Together with wallpaperEnabled this decides whether rows get a context menu at all.
     */
    private static final boolean shareEnabled = true;

    private static final AndromoActivity.AccessChecker accessChecker =
            new AndromoActivity.AccessChecker();
    /**
     * Created in onCreate only when the layout has a recycler view; otherwise it stays null.
     */
    PhotoAdapter adapter;

    int selectedPosition = -1;

    /**
     * Request code used by the rationale dialog's OK button; set to 2 before the permission check
     * so it matches the case handled in onRequestPermissionsResult.
     */
    int pendingPermissionRequest;

    /**
     * Position of the photo waiting to become the wallpaper, kept across the asynchronous
     * permission request so the result callback knows which photo to use.
     */
    private int pendingPosition;

    private int lastPosition = -1;

    /**
     * True from the start of a direct wallpaper set until the wallpaper-changed broadcast arrives
     * or the set fails; only while it is true does the receiver show the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while this activity
     * exists.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Side length in pixels of each square thumbnail; 0 until onCreate computes it from the
     * display.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value gives a single-column list.
     */
    private int layoutType = 1;

    private Uri saveToGallery(int position, boolean forWallpaper) {
        File destFile = null;
        Uri uri = null;
        String asset = getPhotoPath(position);
        if (asset != "") {
            Uri assetUri = Uri.parse(asset);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot: an asset whose last segment is "sunset.png" gives
                // ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File folder;
                // Older platforms lack getExternalStoragePublicDirectory, so the same Pictures
                // subfolder is built by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ARMY Lyrics BTS Fans");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "ARMY Lyrics BTS Fans");
                }

                // Creates missing parent folders too; a folder that still does not exist makes the
                // FileOutputStream below throw, which the catch handles.
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                String folderPath = folder.getAbsolutePath();
                if (folderPath != null) {
                    // Picks the first free name, so earlier saves are not overwritten.
                    String filePath = uniqueFilePath(folderPath, fileName, extension);
                    if (filePath != null) {
                        uri = Uri.parse(filePath);
                    }
                    if (uri != null) {
                        destFile = new File(uri.getPath());
                    }
                }
                if (destFile != null) {
                    try {
                        AssetManager assetManager = this.getResources().getAssets();
                        AssetFileDescriptor afd = assetManager.openFd(asset);
                        copyAssetToFile(afd, destFile);

                        // Asks the media scanner to index the new file so it shows up in the
                        // device's media collection.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        this.sendBroadcast(mediaScanIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A partial copy is not left behind to be offered as the wallpaper.
                        destFile.delete();
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and returns a
     * content Uri ending in its _ID. If there is no such row but the file exists, a new row
     * holding only that path is inserted and its Uri returned; if neither, the result is null. The
     * cursor is closed before returning.
     */
    private static Uri getMediaUri(Context context, File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            // Appending the row id to the images collection Uri gives the item's own content Uri,
            // such as .../images/media/42 for id 42.
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    private static String uniqueFilePath(String folderPath, String fileName, String extension) {
        String uniqueFileName = fileName + extension;
        File file = new File(folderPath, uniqueFileName);
        int i = 0;
        while (file.exists()) {
            i++;
            uniqueFileName = fileName + i + extension;
            file = new File(folderPath, uniqueFileName);
        }
        return "file://" + folderPath + File.separator + uniqueFileName;
    }


    /**
     * Streams the asset into destFile through buffered streams with an 8 KB chunk, writing only
     * bytesRead of each chunk so the last short read adds no stale bytes. Both streams are closed
     * in finally, and an IOException from reading, writing or closing is printed and rethrown to
     * the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid position to an asset path by prefixing the folder to that entry of the
     * photo-files array; an empty entry gives "". The grid is built from the index-files array, so
     * both arrays must keep the same order and length, and position must lie inside them.
     */
    private String getPhotoPath(int position) {
        String photoEntry;
        String photoName = null;
        String photoFolder = "Gallery173441/gallery_84/";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery173441_photo_files);
        if (!"".equals(photoFiles[position])) {
            photoEntry = photoFiles[position];
        } else photoEntry = "";
        if (photoEntry != "") {
            photoName = photoFolder + photoFiles[position];
        }
        return photoName != null ? photoName : "";
    }

    /**
     * Before Gingerbread, unless WallpaperCompat demands a chooser, the asset stream goes straight
     * to WallpaperManager; on every other platform the copy-and-chooser path of showSetAsDialog
     * runs instead.
     */
    private void setAsWallpaper(int index) {
        if (!wallpaperEnabled) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.isChooserRequired()) {
            String asset = getPhotoPath(index);
            if (asset != "") {
                try {
                    // Raised before setStream so the wallpaper-changed broadcast it causes finds
                    // it set; lowered on failure so a later unrelated change shows no toast.
                    wallpaperPending = true;
                    AssetManager assetManager = this.getResources().getAssets();
                    InputStream inputStream = assetManager.open(asset);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    inputStream.close();
                } catch (IOException ex) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            showSetAsDialog(index);
        }
    }

    /**
     * Copies the photo to the gallery, looks up or creates its MediaStore entry and offers that
     * content Uri through a chooser to apps handling ACTION_ATTACH_DATA. Read and write grants
     * travel with the Uri so the receiving app can open it.
     */
    private void showSetAsDialog(final int index) {
        if (!wallpaperEnabled) return;
        String asset = getPhotoPath(index);
        if (asset != "") {
            Uri uri = saveToGallery(index, true);
            Uri attachUri = getMediaUri(this, new File(uri.getPath()));
            if (attachUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(attachUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // With no activity to take the chooser, WallpaperCompat's fallback runs if it
                    // has one; otherwise the asset is set directly, just as setAsWallpaper does on
                    // old platforms.
                    if (WallpaperCompat.hasFallback()) {
                        WallpaperCompat.runFallback(this);
                    } else {
                        // no activity handles "set as": set the wallpaper directly
                        try {
                            try {
                                wallpaperPending = true;
                                AssetManager assetManager = this.getResources().getAssets();
                                InputStream inputStream = assetManager.open(asset);
                                WallpaperManager.getInstance(this).setStream(inputStream);
                                inputStream.close();
                            } catch (IOException ioEx) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException npe) {
                            // ignored
                        }
                    }
                }
            } else {
                // The copy failed or has no MediaStore entry, so there is nothing to offer.
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the detail activity, looked up by name at run time, at the tapped position passed as
     * "index_position". CLEAR_TOP closes any activities above an existing instance of it in the
     * task instead of stacking another. If the class cannot be found the tap does nothing.
     */
    @Override
    public final void onPhotoClick(int position) {
        Class<?> cls;
        try {
            cls = Class.forName("com.fenlatix.btslyricswallpaper.Gallery173441_Content");
            final Intent intent = new Intent(this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException ex) {
            // ignore, class was not found
        }
    }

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
    protected final String getActivityTitle() {
        return getString(R.string.Gallery173441_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed() {
        // Access is decided by the shared static checker with the "none" requirement.
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * After the base class reloads its ads, the banner in contentAdLayout is loaded again as well.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Feeds the grid one square thumbnail per entry of the index-files array. Each thumbnail comes
     * from the shared ImageCache: a cached bitmap is shown at once, otherwise a ThumbnailLoadTask
     * is handed to the cache to fill the view later.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private ImageCache thumbnailLoader = null;
        /**
         * Thumbnail list; its order must match the photo-files array that getPhotoPath reads for
         * the same position.
         */
        int photoIndexResId = R.array.Gallery173441_photo_index_files;
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize;
        private OnPhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            thumbnailLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder == null || viewHolder.thumbnail == null) {
                return;
            }
            // Same folder prefix as getPhotoPath, so thumbnails come from the same asset folder.
            String photoName = "Gallery173441/gallery_84/" + photoFiles[position];
            final ThumbnailLoadTask loadTask =
                    new ThumbnailLoadTask(viewHolder.thumbnail, photoName);
            // The recycled view is tagged with the photo it now waits for; the tag is cleared
            // below when the cache already holds the bitmap and nothing is pending.
            viewHolder.thumbnail.setTag(photoName);
            BitmapDrawable image = thumbnailLoader.getBitmap(photoName, loadTask);
            if (image != null) {
                viewHolder.thumbnail.setImageDrawable(image);
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Sizes the thumbnail to a square of the computed side and routes taps and long presses
         * for its row to the listener.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, OnPhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // shareEnabled is true, so the context menu listener is always attached.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Fixes the image to a thumbnailSize square so each cell is exactly one column
                    // wide.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition gives the row's current position in the adapter, which
                    // may differ from the position it was bound at.
                    int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Menu handling is left entirely to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Group 1 starts the wallpaper flow, group 3 shares, group 2 is consumed without action; any
     * other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // getAdapterPosition() returns NO_POSITION when the holder is no longer bound; such items
        // go to the superclass.
        if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Request code and position are stored before any permission step so the
                    // rationale dialog and the asynchronous result can pick them up.
                    pendingPermissionRequest = 2;
                    pendingPosition = position;
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        setAsWallpaper(pendingPosition);
                        return true;
                    } else {
                        // If the user has denied the permission before, an explanation is shown
                        // first and the request is made only when OK is pressed; Cancel drops it.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String requestString = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener dialogClickListener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Gallery173441.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingPermissionRequest
                                                    );
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    };
                            new AlertDialog.Builder(this)
                                    .setMessage(requestString)
                                    .setPositiveButton(android.R.string.ok, dialogClickListener)
                                    .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                    .create().show();
                        } else {
                            // Code 2 is the case onRequestPermissionsResult handles.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2
                            );
                        }
                        return true;
                    }
                }
                // With wallpaper disabled the item is still consumed.
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent intent;
                    // Shares the asset through the app's own content provider by putting the asset
                    // path after its authority, so this branch writes nothing to storage and
                    // checks no permission.
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    String photoName = getPhotoPath(position);
                    if (photoName != "") {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.fenlatix.btslyricswallpaper.provider.FileAssetProvider/" + photoName));
                        intent = Intent.createChooser(intent, getString(R.string.share_using));
                    } else {
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Only request code 2 is handled here: when the first result is granted, the remembered
     * pendingPosition is set as wallpaper, and a denial does nothing. Other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the layout is built so any wallpaper change while this activity exists
        // is heard.
        registerReceiver(wallpaperChangedReceiver, wallpaperFilter);
        setActivityTitle(R.string.Gallery173441_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Starts from a third of the shorter display side, rounds the column count up so the
            // width is filled, then shrinks each thumbnail to share the width evenly. Example:
            // 1080x1920 gives 360, 3 columns, 360 px; 1000x1920 gives 333, then 1000/333 = 3 with
            // 3.003 exact, so 4 columns and 1000/4 = 250 px.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            thumbnailSize = display.getWidth() / columnCount;
            // Adapter changes cannot alter the recycler's own size, so it skips a full layout pass
            // for them.
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // The activity is passed as the click listener, so taps land in onPhotoClick.
            adapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }
        // Loaded even when no recycler view was found.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Inner class so it can read and clear wallpaperPending. Any wallpaper change that arrives
     * while a set is pending counts as success.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * These lifecycle hooks only defer to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
