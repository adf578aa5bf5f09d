/*
 * Shows a grid of photo thumbnails read from the app's assets and lets the user open, share or set
 * a photo as wallpaper. A tap on a thumbnail calls back into this activity, which starts the
 * content activity for that position. A long press opens a context menu whose group id picks the
 * action. Setting a wallpaper first asks for storage write permission. It then copies the asset
 * into the public Pictures folder and finds or adds its MediaStore row, then offers an ATTACH_DATA
 * chooser, and falls back to WallpaperManager when no app can take it. The wallpaperPending flag
 * is shared between the code that sets the wallpaper and the broadcast receiver, so a success
 * toast appears only for changes this screen started.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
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

/**
 * Acts as the OnPhotoClickListener given to PhotoIndexAdapter, so each thumbnail tap in a view
 * holder ends up in onPhotoClick here.
 */
public class Gallery173440 extends AndromoActivity implements OnPhotoClickListener {

  /**
   * Define whether setting a photo as wallpaper should be enabled.
   */
  private static boolean wallpaperEnabled = !AppFeatures.isWallpaperDisabled();

  /**
   * Define whether sharing should be enabled.
   */
  private static boolean shareEnabled = true;

  /**
   * Static, so one checker serves every instance; isAccessAllowed asks it with the key "none".
   */
  private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

  int currentIndex = -1;

  private int savedIndex = -1;

  /**
   * Flag to indicate a pending wallpaper change
   */
  private boolean wallpaperPending = false;

  /**
   * The same instance is registered in onCreate and unregistered in onDestroy, which is why it is
   * final.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

  /**
   * Save image to shared storage and return it's URI.
   *
   * @param index index of image to save
   * @param saveTemporarily True if image should be saved under the name "wallpaper", false if it should keep its own name
   * @return Shared storage image URI or null
   */
  private Uri saveImage(final int index, final boolean saveTemporarily) {
    // Returns the asset-relative path for the position, or "" when the array entry is empty, in
    // which case null is returned below.
    final String photoFile = getPhotoPath(index);
    if (photoFile != "") {
      // The asset path has no scheme, so the URI's last path segment is just the asset's file
      // name.
      final Uri imageUri = Uri.parse(photoFile);
      if (imageUri != null) {
        String fileName = imageUri.getLastPathSegment();
        // The extension keeps its dot, for example "photo.png" gives ".png", and is reused when
        // building the saved file's name.
        String extension = fileName.substring(fileName.lastIndexOf("."));
        // When saving temporarily, the file is always named "wallpaper" plus a number if needed,
        // and the asset's extension is kept. showSetAsChooser passes wallpaperEnabled, which is true
        // there, so it always takes this branch.
        if (saveTemporarily) {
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

        final File imageRoot;
        // From API 8 the public Pictures directory is asked for directly. Older devices build the
        // same Pictures path under external storage by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          imageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ARMY Lyrics BTS Fans");
        } else {
          imageRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "ARMY Lyrics BTS Fans");
        }
        // The folder is created on the first save; later saves reuse it.
        if (!imageRoot.exists()) {
          // Create image storage directory
          imageRoot.mkdirs();
        }

        // Find a unique filename and get a file handle to the new file
        String imagePath = imageRoot.getAbsolutePath();
        if (imagePath != null) {
          imagePath = uniqueFileName(imagePath, fileName, extension);
        }
        Uri imageSaveUri = null;
        if (imagePath != null) {
          imageSaveUri = Uri.parse(imagePath);
        }
        File dstFile = null;
        if (imageSaveUri != null) {
          dstFile = new File(imageSaveUri.getPath());
        }

        if (dstFile != null) {
          try {
            // Copy image from assets to storage
            copyAssetToFile(getResources().getAssets().openFd(photoFile), dstFile);

            // Asks the media scanner to index the new file so other apps can see it;
            // findOrInsertMediaUri later looks the file up by this path.
            final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageSaveUri);
            sendBroadcast(intent);
          } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written copy so a broken file is not left in the shared folder.
            dstFile.delete();
          }
        }
        // The URI is returned even if the copy threw. A partial copy is deleted then, so the file
        // does not exist and findOrInsertMediaUri returns null.
        return imageSaveUri;
      }
    }
    return null;
  }

  /**
   * Look up the media store entry of a file, inserting one if the file exists but is not indexed yet.
   * @param context Context
   * @param newFile Location of new file
   * @return Uri of file
   */
  private static Uri findOrInsertMediaUri(final Context context, final File newFile) {
    final String filePath = newFile.getAbsolutePath();
    // Looks up the image row whose DATA column equals the file's absolute path, asking only for
    // its _ID.
    final Cursor cursor = context.getContentResolver().query(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { android.provider.MediaStore.Images.Media._ID },
      MediaStore.Images.Media.DATA + "=? ",
      new String[] { filePath }, null);

    // The first matching row is used. Its id is appended to the images content URI, so id 42 gives
    // ".../images/media/42".
    if (cursor != null && cursor.moveToFirst()) {
      final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
      final int id = cursor.getInt(columnIndex);
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    } else {
      if (cursor != null) {
        cursor.close();
      }
      // The scan broadcast sent by saveImage runs asynchronously, so the row may not exist yet. A
      // row is then inserted with just the path. A missing file gives null.
      if (newFile.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        return context.getContentResolver().insert(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      }
    }
    return null;
  }

  /**
   * Find unique filename by appending numbers to file name as needed until the filename is unique
   * @param directory Directory in which the unique filename should be
   * @param baseFileName Name of the file
   * @param extension Extension of the file
   * @return A file:// URI string of the unique file
   */
  private static String uniqueFileName(final String directory, final String baseFileName, final String extension) {
    // Tries the bare name first, then appends 1, 2, and so on. If "wallpaper.jpg" and
    // "wallpaper1.jpg" exist, the result ends in "wallpaper2.jpg".
    int currentNumber = 0;
    String newFileName = baseFileName + extension;
    File newFile = new File(directory, newFileName);
    while (newFile.exists()) {
      currentNumber++;
      newFileName = baseFileName + currentNumber + extension;
      newFile = new File(directory, newFileName);
    }
    return "file://" + directory + File.separator + newFileName;
  }

  /**
   * Copy asset from assets folder to a file
   * @param assetFd Descriptor of the asset file
   * @param dstFile File to copy asset to
   * @throws IOException Thrown if reading, writing or closing fails
   */
  private static void copyAssetToFile(final AssetFileDescriptor assetFd, final File dstFile) throws IOException {
    BufferedInputStream in = null;
    BufferedOutputStream out = null;

    try {
      // The data is copied in 8 KiB chunks, so the whole image never has to be held in memory.
      final byte[] buffer = new byte[8192];

      in = new BufferedInputStream(assetFd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(dstFile));

      int nread;
      // read returns -1 at end of stream. Only nread bytes are written because the last chunk is
      // usually shorter than the buffer.
      while ((nread = in.read(buffer)) != -1) {
        out.write(buffer, 0, nread);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Closing the output stream flushes its buffered bytes, so a close failure is rethrown and
      // saveImage deletes the file.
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
   * Get path to photo file inside assets
   * @param itemPosition Position of photo
   * @return A path string
   */
  private String getPhotoPath(final int itemPosition) {
    // The array is read again on every call. Grid positions come from the photo_index_files array,
    // so this array must keep the same order and length.
    final String entryPhotoFiles[] = getResources().getStringArray(R.array.Gallery173440_photo_files);
    if (!"".equals(entryPhotoFiles[itemPosition])) {
      return "Gallery173440/gallery_83/" + entryPhotoFiles[itemPosition];
    }
    return "";
  }

  /**
   * Set the specified image as the wallpaper
   * @param itemPosition Position of photo to use as wallpaper
   */
  private void setAsWallpaper(final int itemPosition) {
    if (wallpaperEnabled) {
      // From API 9 on, or when WallpaperCompat says a chooser is required, the chooser path is
      // taken. Setting the stream directly here runs only on older devices.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.isChooserRequired()) {
        showSetAsChooser(itemPosition);
      } else {
        final String photoFile = getPhotoPath(itemPosition);
        if (photoFile != "") {
          try {
            // Notify the wallpaper change receiver to display a success toast
            wallpaperPending = true;
            final InputStream inputStream = getResources().getAssets().open(photoFile);
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery173440.this);
            wallpaperManager.setStream(inputStream);
            inputStream.close();
          } catch (IOException e) {
            // Clear the flag since it was not used
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }

        }
      }
    }
  }

  /**
   * Show file chooser for the "Set as" menu item
   * @param itemPosition Position of photo to display
   */
  private void showSetAsChooser(final int itemPosition) {
    if (wallpaperEnabled) {
      final String photoFile = getPhotoPath(itemPosition);
      if (photoFile != "") {
        // wallpaperEnabled is true here, so the copy is named "wallpaper" plus a number and the
        // asset's extension.
        final Uri targetFile = saveImage(itemPosition, wallpaperEnabled);
        final Uri mediaFile = findOrInsertMediaUri(Gallery173440.this, new File(targetFile.getPath()));
        if (mediaFile != null) {

          final Intent target = new Intent(Intent.ACTION_ATTACH_DATA);
          // The content URI from MediaStore is passed rather than a file path, so the receiving
          // app reads the image through the content resolver.
          target.setDataAndType(mediaFile, "image/*");
          target.putExtra("mimeType", "image/*");
          // Lets whichever app the user picks read and write the granted URI.
          target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          final Intent intent = Intent.createChooser(target, getString(R.string.set_as_chooser_title));
          // A new task flag keeps the chosen app's activity out of this activity's task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // When no app handles ATTACH_DATA, WallpaperCompat's fallback runs first if it has
            // one. Only otherwise is the asset streamed into WallpaperManager.
            if (WallpaperCompat.hasFallback()) {
              WallpaperCompat.runFallback(this);
              return;
            }
            try {
              if (photoFile != "") {
                // Notify the wallpaper change receiver to display a success toast
                wallpaperPending = true;
                final InputStream inputStream = getResources().getAssets().open(photoFile);
                final WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery173440.this);
                wallpaperManager.setStream(inputStream);
                inputStream.close();
              }
            } catch (NullPointerException e2) {
              return;
            } catch (IOException e2) {
              // Clear the flag since it was not used
              wallpaperPending = false;
              Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              return;
            }
          }
        } else {
          // The copy failed or has no MediaStore entry, so there is nothing to offer.
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  @Override
  public final void onPhotoClick(final int photoPosition) {
    try {
      // The content activity is looked up by name. If the class is absent the tap does nothing.
      final Class<?> clazz = Class.forName("com.fenlatix.btslyricswallpaper.Gallery173440_Content");
      final Intent contentIntent = new Intent(this, clazz);
      // CLEAR_TOP brings back an existing content activity instead of stacking another. The
      // position travels in the "index_position" extra.
      contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      contentIntent.putExtra("index_position", photoPosition);
      ActivityLauncher.start(this, contentIntent);
    } catch (ClassNotFoundException e) {
      return;
    }
  }

  @Override
  protected final boolean isRootActivity() {
    // This screen is not the app's root activity.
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
    return getString(R.string.Gallery173440_activity_title);
  }

  @Override
  protected final boolean isAccessAllowed() {
    // The access check with key "none" runs through the shared static checker.
    return accessChecker.isAllowed(this, "none");
  }

  @Override
  protected final void setupContentView() {
    setContentView(R.layout.photo_index_main);
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    // Loads the banner again into the same contentAdLayout that onCreate uses.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the adapter position set in onCreateContextMenu. NO_POSITION is passed to
    // super.
    int index = item.getItemId();
    // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares. Group
    // 2 is consumed with no action.
    if (index != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {
        case 1: {
          // Set wallpaper
          if (wallpaperEnabled) {
            // Request code 2 is what onRequestPermissionsResult checks for. pendingPosition
            // remembers the photo so the grant callback can carry on with it.
            permissionRequestCode = 2;
            pendingPosition = index;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery173440.this,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

              // When Android says a rationale should be shown, a dialog explains the request
              // first. Both buttons share one listener, and only the positive one asks for
              // permission.
              if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery173440.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(final DialogInterface dialogInterface, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                      ActivityCompat.requestPermissions(Gallery173440.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                  }
                };
                new android.support.v7.app.AlertDialog.Builder(Gallery173440.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .create()
                  .show();
              } else {
                ActivityCompat.requestPermissions(Gallery173440.this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
              }
            } else {
              // Permission is already held, so the wallpaper flow starts at once.
              setAsWallpaper(pendingPosition);
            }
          }
          break;
        }
        case 2: {
          break;
        }
        case 3: {
          // Share photo
          if (shareEnabled) {
            Intent shareIntent = null;
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String photoFile = getPhotoPath(index);
            if (photoFile != "") {
              // The stream URI is the app's FileAssetProvider authority followed by the asset
              // path, for example ".../FileAssetProvider/Gallery173440/gallery_83/" plus the file
              // name.
              shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.fenlatix.btslyricswallpaper.provider.FileAssetProvider/" + photoFile));
              shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
              shareIntent = null;
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Returning true marks the menu item as handled, so it is not passed on.
    return true;
  }

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  PhotoIndexAdapter adapter;

  /**
   * Both values are computed from the display size in onCreate; itemWidth becomes the square
   * thumbnail size handed to the adapter.
   */
  private int itemWidth = 0;
  private int spanCount = 0;

  /**
   * Holds the request code for the pending permission request; the context menu sets it to 2.
   */
  int permissionRequestCode;

  /**
   * Position of the photo waiting for permission; onRequestPermissionsResult reads it.
   */
  private int pendingPosition;

  /**
   * 1 picks a grid layout with spacing decoration; 0 or any other value picks a single-column
   * list.
   */
  private int layoutType = 1;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Listens for wallpaper changes for the whole life of the activity; onDestroy unregisters it.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    setActivityTitle(R.string.Gallery173440_activity_title);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    if (recyclerView != null) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      int height = display.getHeight();
      int width = display.getWidth();
      // Worked example: on a 1080x1920 screen, min(360, 640) = 360 gives 3 columns of 360. On
      // 1920x1080, 1920 / 360 = 5, but 5.33 > 5, so it becomes 6.
      itemWidth = Math.min(width / 3, height / 3);
      spanCount = width / itemWidth;
      if (spanCount < width / (double)itemWidth) {
        spanCount++;
      }
      // The width is recomputed from the final column count so the row is filled: 1920 / 6 = 320
      // in the landscape example.
      itemWidth = display.getWidth() / spanCount;

      recyclerView.setHasFixedSize(true);
      switch (layoutType) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
        default:
          layoutManager = new LinearLayoutManager(this);
          break;
      }
      recyclerView.setLayoutManager(layoutManager);
      adapter = new PhotoIndexAdapter(this, itemWidth,  this);

      if (layoutType == 1) {
        // Spacing between cells is added only in grid mode.
        recyclerView.addItemDecoration(new GridSpacingDecoration(this));
      }

      recyclerView.setAdapter(adapter);
    }

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerReceiver in onCreate so the receiver is not left registered after the
    // activity is gone.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
      // Only request code 2, the wallpaper permission, is handled here; other codes go to the
      // superclass.
      if (requestCode == 2) {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setAsWallpaper(pendingPosition);
          }
      } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  final class WallpaperChangeReceiver extends BroadcastReceiver {

    private WallpaperChangeReceiver() {}

    @Override
    public final void onReceive(final Context context, final Intent intent) {
      // Any wallpaper change that arrives while the flag is set shows the toast once, and the flag
      // is then cleared.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }

  }

  /**
   * Static, so it holds no reference to the activity beyond the listener and context resources
   * passed in. Thumbnails come through the shared ImageCache.
   */
  public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
    String[] photoFiles;

    Resources resources;

    /**
     * The grid lists this index array, while getPhotoPath reads the photo_files array at the same
     * position.
     */
    int photoFilesResId = R.array.Gallery173440_photo_index_files;

    private OnPhotoClickListener listener;

    private final LayoutInflater inflater;
    private ImageCache imageCache = null;

    private int thumbnailSize;

    public PhotoIndexAdapter(final Context context,
                             final int thumbSize,
                             final OnPhotoClickListener listener) {
      inflater = LayoutInflater.from(context);
      imageCache = ImageCache.getInstance(context);
      resources = context.getResources();
      // The file list is read once, so the item count stays fixed for the adapter's life.
      photoFiles = resources.getStringArray(photoFilesResId);
      thumbnailSize = thumbSize;
      this.listener = listener;
    }


    @Override
    public final int getItemCount() {
      return photoFiles.length;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                       final int position) {
      final PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
      if (holder != null && holder.thumbnail != null) {
        // Uses the same asset folder as getPhotoPath, so a grid cell and its full photo share a
        // path prefix.
        final String photoFile = "Gallery173440/gallery_83/" + photoFiles[position];
        final ThumbnailLoadTask loadTask = new ThumbnailLoadTask(holder.thumbnail, photoFile);
        // The tag marks which path the view is waiting for. When the cache already holds the
        // bitmap, it is shown at once and the tag is cleared.
        holder.thumbnail.setTag(photoFile);
        final BitmapDrawable image = imageCache.getBitmap(photoFile, loadTask);
        if (image != null) {
          holder.thumbnail.setImageDrawable(image);
          holder.thumbnail.setTag(null);
        }
      }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(R.layout.index_grid_entry, parent, false);

      // Each holder sizes its thumbnail to the width computed in onCreate.
      return new PhotoViewHolder(v, thumbnailSize, listener);
    }

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener, View.OnClickListener {

      ImageView thumbnail = null;

      private OnPhotoClickListener clickListener;

      public PhotoViewHolder(final View itemView,
                             final int thumbnailSize,
                             final OnPhotoClickListener listener) {
        super(itemView);
        clickListener = listener;
        itemView.setOnClickListener(this);
        // The context menu listener is attached only when at least one menu action is enabled, so
        // a long press with both disabled shows no menu.
        if (wallpaperEnabled || shareEnabled) {
          itemView.setOnCreateContextMenuListener(this);
        }
        thumbnail  = (ImageView) itemView.findViewById(R.id.thumbnail);
        if (thumbnail != null) {
          // Width and height are both thumbnailSize, so every cell is square.
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
        }
      }

      /**
       * Click event handler for thumbnails
       * @param v User interface view
       */
      @Override
      public final void onClick(final View v) {
        if (clickListener != null) {
          // The adapter position can be RecyclerView.NO_POSITION during layout changes; it is
          // passed on unchanged.
          int clickedPosition = getAdapterPosition();
          clickListener.onPhotoClick(clickedPosition);
        }
      }

      @Override
      public final void onCreateContextMenu(final ContextMenu menu,
                                      final View v,
                                      final ContextMenu.ContextMenuInfo menuInfo) {
        // The adapter position becomes the menu item id. onContextItemSelected reads it back, and
        // the group ids 1 and 3 select the action.
        int position = getAdapterPosition();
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
}
