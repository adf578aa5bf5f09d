/*
 * Closes the waiting dialog, clears the pending request and opens the track-info dialog, filled
 * only from the AudioItem's title and description, with artist, album, year and Shoutcast text
 * blanked.
 */
package com.fenlatix.btslyricswallpaper;

final class ShowTrackInfoRunnable
	implements Runnable
{

	final Audio425223 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio425223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio425223.DLG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio425223.DLG_TRACK_INFO);
	}
}
