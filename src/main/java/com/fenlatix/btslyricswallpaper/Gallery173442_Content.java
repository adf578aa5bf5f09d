/*
 * Supplies PhotoContentActivity with the asset folder, the array resource naming its photos, and
 * the title string used for this gallery's screen.
 */
package com.fenlatix.btslyricswallpaper;

/**
 * The photo screen of Gallery173442.
 */
public class Gallery173442_Content extends PhotoContentActivity 
{
	@Override
	protected final String getPhotoFolder() 
	{
		return "Gallery173442/gallery_85/";
	}

	@Override
	protected final int getPhotoFilesResId() 
	{
		return R.array.Gallery173442_photo_files;
	}
		
	@Override
	protected final String getActivityTitle() 
	{
		return getString(R.string.Gallery173442_activity_title);
	}
}
