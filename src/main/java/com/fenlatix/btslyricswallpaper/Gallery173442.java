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

/**
 * Displays an index of photos in the gallery. Clicking a photo opens the
 * gallery's content activity at that photo.
 */
public class Gallery173442 extends AndromoActivity implements
	OnPhotoClickListener
{
	/** Indicates whether use of the wallpapers feature is allowed. */
	private static boolean wallpaperAllowed = !AppFeatures.isWallpaperDisabled();

	/** Whether sharing photos is allowed */
	private static boolean shareAllowed = true;

	private static AccessChecker accessChecker =
		new AndromoActivity.AccessChecker();

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter photoAdapter;
	
	int lastIndex = -1;
	
	/** Request code used when asking for the storage permission */
	int pendingRequestCode;
	
	private int lastPosition = -1;
	
	/** Permission request code for runtime permission checks */
	private static final int fileWritePermissionRequestCode = 2;

	/** Used to check for wallpaper receiver */
	private boolean wallpaperPending = false;

	/** Broadcast receiver to signal wallpaper updates */
	private final BroadcastReceiver wallpaperReceiver = 
			new WallpaperSetReceiver();
	
	/** Index position extra for the content activity */
	private static final String INDEX_POSITION = "index_position";
		
	/** The width of each photo in the RecyclerView */
	private int columnWidth = 0;
	
	/** The number of columns to display */
	private int spanCount = 0;
	
	/** The type of layout to display */
	private int layoutType = PhotoAdapter.GRID_LAYOUT;
	
	/** The position in the grid of the photo we're interested in for use after permission granted */
	private int pendingPosition;

	/**
	 * Shows a toast when the system reports a wallpaper change that this activity started.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Only wallpaper changes started from this screen show the toast. The flag is cleared
			// so that later changes made elsewhere stay silent.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Copies the photo asset into the public pictures directory and asks the
	 * media scanner to index the copy
	 * @param index The index position of the photo to copy
	 * @param forWallpaper TRUE to use the name wallpaper
	 */
	private Uri saveImageToGallery(int index, boolean forWallpaper)
	{
        String path = getPhotoPath(index);
		Uri outputUri = null;
		File outputFile = null;

		if (path != "")
		{
			Uri uri = Uri.parse(path);
			if (uri != null)
			{
				String name = uri.getLastPathSegment();  // Just filename
				String extension =
						name.substring(name.lastIndexOf("."));  // Just extension
				String saveLocation = null;
				String saveDirectory = null;

				// Choose the file name and extension
				if (forWallpaper)
				{
					if (name == null || "".equals(name))
					{
						name = "wallpaper";
						extension = ".jpg";
					}
					else
					{
						extension = name.substring(name.lastIndexOf("."));
						name = "wallpaper";
					}
				}
				else
				{
					if (name == null || "".equals(name))
					{
						name = "image";
						extension = ".jpg";
					}
				}

				// getExternalStoragePublicDirectory exists from API 8. Older versions build the
				// same <external storage>/Pictures/ARMY Lyrics BTS Fans path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					// Get the Pictures directory
					File saveDirectoryFile = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "ARMY Lyrics BTS Fans");

					// Make our directory
					if (!saveDirectoryFile.exists())
					{
						saveDirectoryFile.mkdirs();
					}
					saveLocation = saveDirectoryFile.getAbsolutePath();
				}
				else
				{
					saveDirectory = Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures";
					saveDirectory += File.separator + "ARMY Lyrics BTS Fans";
					File saveDirectoryFile = new File(saveDirectory);
					if (!saveDirectoryFile.exists())
					{
						saveDirectoryFile.mkdirs();
					}
					saveLocation = saveDirectoryFile.getAbsolutePath();
				}

				// Generate unique name
				String outputPath = null;
				if (saveLocation != null)
				{
					outputPath = uniqueFileName(saveLocation, name, extension);
				}

				// Save file
				if (outputPath != null)
				{
					outputUri = Uri.parse(outputPath);
					if (outputUri != null)
					{
						outputFile = new File(outputUri.getPath());
					}
				}

				if (outputFile != null)
				{
					try
					{
						// openFd only works for assets stored uncompressed, otherwise it throws
						// IOException and nothing is saved. outputUri is returned either way.
						copyStream(getResources().getAssets().openFd(path),
								outputFile);
						// The media scanner indexes the new file so that gallery apps and
						// MediaStore queries can see it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
                        outputUri)); 
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A partial copy is not left behind to be offered as the wallpaper.
						outputFile.delete();
					}
				}
			}
		}
		return outputUri;
	}
	
	/**
	 * Returns the MediaStore content URI whose DATA column equals the file's absolute path. If
	 * there is no such row but the file exists, a new row is inserted. If the file does not exist,
	 * null is returned.
	 */
	private static Uri findMediaUri(Context context, File file)
	{
		String filePath = file.getAbsolutePath();

		/* Try to find file from media provider */
		Cursor cursor = context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Images.Media._ID },
			MediaStore.Images.Media.DATA + "=? ",
			new String[] { filePath	}, null);

		if (cursor != null && cursor.moveToFirst()) {
	       int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	       cursor.close();
	       return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id) );
		}
		if (cursor != null)
		{
			cursor.close();
		}
		if (file.exists()) {
			/* File not found in media provider, but does exist, so register it in the provider */
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		else
		{
			return null;
		}
	}  

	/**
	 * @param path The directory where the file should be saved
	 * @param name The desired name of the file
	 * @param extension The file extension
	 * @return A unique file name
	 */
	private static String uniqueFileName(String path, String name,
			String extension)
	{
		String finalName = name + extension;
		File nameFile = new File(path, finalName);
		int i = 0;
		while (nameFile.exists())
		{
			i++;
			finalName = name + i + extension;
			nameFile = new File(path, finalName);
		}
		return "file://" + path + File.separator + finalName;
	}

	private static void copyStream(AssetFileDescriptor asset, File output)
			throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(asset.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(output));
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, len);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Both streams are closed even after a failed copy. A failure while closing is
			// rethrown and replaces any earlier exception.
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}

				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Binds the photo index array to square thumbnails loaded through ImageCache.
	 */
	public static final class PhotoAdapter extends
		RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>
	{
		private final LayoutInflater inflater;
		private OnPhotoClickListener clickListener;
		private ImageCache imageCache = null;
		String[] photoFiles;
		private int thumbSize;
		int photoFilesArrayId = R.array.Gallery173442_photo_index_files;
		private static final int GRID_LAYOUT = 1;
		
		Resources resources;
	
		public PhotoAdapter(Context context, int size, OnPhotoClickListener listener)
		{
			inflater = LayoutInflater.from(context);
			imageCache = ImageCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesArrayId);
			thumbSize = size;
			clickListener = listener;
		}
	
		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}
	
		@Override
		public final void onBindViewHolder(final PhotoViewHolder holder, final int position)
		{
			if (holder == null || holder.thumbnail == null) 
			{
				return;
			}
			// The same prefix is used by getPhotoPath. Both arrays are indexed by the same
			// position, so the photo index array and the photo array must stay in the same order
			// and length.
			String photoFileName = "Gallery173442/gallery_85/" + photoFiles[position];
			ThumbnailLoadTask thumbLoadTask = 
					new ThumbnailLoadTask(holder.thumbnail, photoFileName);
			// The tag marks the view as waiting for this file. It is cleared when the cached
			// bitmap is set directly.
			holder.thumbnail.setTag(photoFileName);
			BitmapDrawable thumb = imageCache.getBitmap(photoFileName, thumbLoadTask);
			
			if (thumb != null) 
			{
				holder.thumbnail.setImageDrawable(thumb);
				holder.thumbnail.setTag(null);
			}
		}
	
		@Override
		public final PhotoViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{            
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(itemView, thumbSize, clickListener);
		}
		
	    /**
	     * Forwards taps to the listener and builds the wallpaper/share context menu for its
	     * position.
	     */
	    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
	    	ImageView thumbnail = null;
	    	private OnPhotoClickListener listener;
	    	
	        public PhotoViewHolder(View itemView, int thumbSize, OnPhotoClickListener listener) {
	            super(itemView);
	            this.listener = listener;
				itemView.setOnClickListener(this);
				// The context menu is attached only if at least one of its actions is allowed. The
				// static flags are read when each holder is created.
				if (wallpaperAllowed || shareAllowed) {
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Thumbnails are square, with the column width computed in onCreate as their
					// side.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
				}

	        }
	        
	        @Override
			public final void onClick(View view) 
			{
				if (listener != null)
				{
	    	        int position = getAdapterPosition();
	    	        listener.onPhotoClick(position);
				}
			}
			
	        @Override
	        public final void onCreateContextMenu(ContextMenu menu, View v,
	                ContextMenu.ContextMenuInfo menuInfo) {
	        	int position = getAdapterPosition();
	            menu.setHeaderTitle(R.string.photo_context_menu_title);
	            if (wallpaperAllowed) {
	            	// The group ids 1 (wallpaper) and 3 (share) and the use of the position as
	            	// item id must match the switch in onContextItemSelected.
	            	menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
	            }
	            if (shareAllowed) {
	            	menu.add(3, position, 0, R.string.photo_context_menu_share);
	            }
	        }
	    }
	}
	
	/**
	 * Applies the given photo as wallpaper, either directly using
	 * {@link WallpaperManager#setStream(InputStream)} or through a chooser.
	 * 
	 * @param position The position of the photo to apply as wallpaper
	 */
	private void applyWallpaper(int position)
	{
		if (!wallpaperAllowed)
		{
			return;
		}
		// Sets the wallpaper directly only below API 9 when WallpaperCompat does not use a
		// chooser. Every other case goes through the chooser.
		if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.isChooserRequired()))
		{
			// Show dialog & chooser
			chooseWallpaperImage(position);
		}
		else
		{
			// Don't show dialog when not using chooser
			String path = getPhotoPath(position);
			if (path != "")
			{
				try
				{
					// Set before setStream so that the WALLPAPER_CHANGED broadcast which follows
					// finds it true. It is reset if the asset cannot be opened.
					wallpaperPending = true;
					InputStream wallpaperStream =
							getResources().getAssets().open(path);
					WallpaperManager wpm = WallpaperManager.getInstance(this);
					wpm.setStream(wallpaperStream);
					wallpaperStream.close();
				}
				catch (IOException e)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Prompts the user with an intent chooser to select an app to set wallpaper
	 * with.
	 * 
	 * @param position The position of the photo to apply as wallpaper
	 */
	private void chooseWallpaperImage(int position)
	{
		if (!wallpaperAllowed)
		{
			return;
		}
		String path = getPhotoPath(position);
		if (path != "")
		{
			// wallpaperAllowed is always true here because of the early return, so the copy is
			// named "wallpaper" plus the original extension, e.g. "wallpaper.png".
			Uri uri = saveImageToGallery(position, wallpaperAllowed);
			// The chooser is given a MediaStore content URI rather than a file path. findMediaUri
			// looks the copy up or registers it.
			Uri mediaUri = findMediaUri(this, new File(uri.getPath())); 
        
	        if (mediaUri != null) {
	        	Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	    		intent.setDataAndType(mediaUri, "image/*");
	    		intent.putExtra("mimeType", "image/*");
				// Grant read and write permission on the URI
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Start intent with chooser
				intent =
					Intent.createChooser(intent, getString(
							R.string.set_as_chooser_title));
				// Needed when the chooser may be started outside an existing task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// With no activity to handle the chooser, the fallback is shown if there is
					// one. Otherwise the wallpaper is set directly from the asset.
					if (WallpaperCompat.hasFallback())
					{
						WallpaperCompat.runFallback(this);
						return;
					}
					// try to set wallpaper without chooser
					try
					{
						if (path != "")
						{
							try
							{
								wallpaperPending = true;
								InputStream wallpaperStream =
										getResources().getAssets().open(path);
								WallpaperManager wpm =
									WallpaperManager.getInstance(this);
								wpm.setStream(wallpaperStream);
								wallpaperStream.close();
							}
							catch (IOException g)
							{
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					catch (NullPointerException npe)
					{
						return;
					}
				}
	        }
			else
			{
				// The copy failed or has no MediaStore entry, so there is nothing to offer.
				Toast.makeText(this, R.string.failed_to_set_wallpaper,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns the application asset path of the given photo
	 * 
	 * @param position The index of the photo
	 */
	private String getPhotoPath(int position)
	{
  		String[] photoFiles = getResources()
				.getStringArray(R.array.Gallery173442_photo_files);
		// An empty array entry yields "", which callers test before using the path.
		if (!"".equals(photoFiles[position]))
		{
			return "Gallery173442/gallery_85/" + photoFiles[position];
		}
		return "";
	}

	/**
	 * Creates and launches an intent for the selected photo.
	 * 
	 * @param position The index of the selected photo
	 */
	@Override
	public final void onPhotoClick(final int position) 
	{
		try
        {
            // Build content activity class name
            String className = "com.fenlatix.btslyricswallpaper.Gallery173442" + "_Content";
            
            // The content activity is resolved by name at run time. If the class is absent, the
            // exception is swallowed and the click does nothing.
            Class<?> c = Class.forName(className);
            
			Intent contentIntent = new Intent(Gallery173442.this, c);            
            // Reuses an existing content activity in the task instead of stacking another one.
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra(INDEX_POSITION, position);
           	ActivityLauncher.start(Gallery173442.this, contentIntent);
        }
        catch (ClassNotFoundException e)
        {
        }
	}

	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}
	
	@Override
	public final String[] getActivityClasses() 
	{
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() 
	{
		return "Photo Index";
	}
		
	@Override
	protected final String getActivityTitle() 
	{
		return getString(R.string.Gallery173442_activity_title);
	}
	
	@Override
	protected final boolean isAccessAllowed() 
	{
		return accessChecker.isAllowed(
			Gallery173442.this, "none");
	}
	
	@Override
	protected final void setupContentView() 
	{
		setContentView(R.layout.photo_index_main); 
	}
	
	@Override
	public final void reloadAds() 
	{
		super.reloadAds();
		AdHelper.loadAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent intent = null;
		
	    // The item id carries the adapter position set in onCreateContextMenu, and the group id
	    // selects the action. NO_POSITION goes to the superclass.
	    final int position = item.getItemId();
	    if (position != RecyclerView.NO_POSITION)
	    {
			switch (item.getGroupId())
			{
				case 1:
					// Apply wallpaper
					if (wallpaperAllowed)
					{
						// Position and request code are stored before asking for permission so
						// that onRequestPermissionsResult can resume the same wallpaper request.
						pendingRequestCode = fileWritePermissionRequestCode;
						pendingPosition = position;
						if (ContextCompat.checkSelfPermission(this, 
				                Manifest.permission.WRITE_EXTERNAL_STORAGE)
				                    != PackageManager.PERMISSION_GRANTED) {

						    // Should we show an explanation?
						    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						        //explain why we need this permission
						    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
						    	String rationaleText = 
								getString(R.string.file_save_permission_request);		
						    	DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (which == AlertDialog.BUTTON_POSITIVE)
										{
											ActivityCompat.requestPermissions(
													Gallery173442.this,
													new String[] {
															Manifest.permission.WRITE_EXTERNAL_STORAGE
													},
													pendingRequestCode);
											
										}
									}
						    	};
							    // Set a dialog message telling user why
							    // this permission is required.
							    builder.setMessage(rationaleText)
							    		.setPositiveButton(android.R.string.ok, onClick)
							    		.setNegativeButton(android.R.string.cancel, onClick)
							    		.create()
							    		.show();

						    } else {

						        // No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(
										this,
										new String[] { 
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode);
						    }
						} else {
							applyWallpaper(position);
						}
					}
					break;

				case 2:
					break;

				case 3:
					// Share photo
					if (shareAllowed)
					{
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						String path = getPhotoPath(position);
						if (path != "")
						{
							// The photo is shared as a content URI served by
							// FileAssetProvider, with the asset path appended. The type is
							// always image/jpeg whatever the extension.
							intent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("content://com.fenlatix.btslyricswallpaper.provider.FileAssetProvider/"
								+ path));
							intent = Intent.createChooser(intent,
								getString(R.string.share_using));
						}
						else
						{
							intent = null;
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
	    }
	    else
	    {
	    	handled = super.onContextItemSelected(item);
	    }
		if (intent != null)
		{
			startActivity(intent);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/* Register broadcast listener */
		IntentFilter wallpaperFilter =
			new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy. The two calls must stay paired for the
		// life of the activity.
		registerReceiver(wallpaperReceiver, wallpaperFilter);
		setActivityTitle(R.string.Gallery173442_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			// Determine column width
			WindowManager wm = (WindowManager) this.getSystemService(
					Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			int columnCount = 3;
			
			// The base cell is a third of the shorter side, so portrait shows 3 columns and
			// landscape shows more. For example, 1080x1920 gives min(360, 640) = 360 and exactly 3
			// columns.
			columnWidth = Math.min(
					display.getWidth() / columnCount,
					display.getHeight() / columnCount);
			spanCount = display.getWidth() / columnWidth;
			// Rounds the column count up so the screen is never split into fewer columns than fit.
			// For example, a 1920x1080 display gives columnWidth 360, 1920 / 360 = 5 with a
			// remainder, so spanCount becomes 6.
			if (spanCount < (double) display.getWidth() / columnWidth) {
				spanCount++;
			}
			// Recomputes the width so that spanCount columns fill the screen width. In the
			// 1920-wide example this gives 320 per column, leaving at most spanCount - 1 pixels
			// unused to integer division.
			columnWidth = display.getWidth() / spanCount;
			recyclerView.setHasFixedSize(true);
			switch (layoutType) {
	            case PhotoAdapter.GRID_LAYOUT: {
	                layoutManager = new GridLayoutManager(this, spanCount);
	                break;
	            }
	            default: {
	                layoutManager = new LinearLayoutManager(this);
	            }
	        }
	        recyclerView.setLayoutManager(layoutManager);
	        photoAdapter = new PhotoAdapter(this, columnWidth, this);
			
			if (layoutType == PhotoAdapter.GRID_LAYOUT) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
	        recyclerView.setAdapter(photoAdapter);
		}		
		
		// Show ad
		AdHelper.loadAd(this, (LinearLayout) 
				findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case fileWritePermissionRequestCode:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Resumes the wallpaper flow for the position saved before the request. A
					// denied or cancelled request, where grantResults may be empty, does nothing.
					applyWallpaper(pendingPosition);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
