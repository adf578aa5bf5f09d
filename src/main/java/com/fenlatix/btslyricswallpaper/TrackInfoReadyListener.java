/*
 * Receives metadata from a PreviewTask and moves the activity from the waiting dialog to the
 * track-info dialog, taking title and description from the AudioItem and artist, album and year
 * from the metadata.
 */
package com.fenlatix.btslyricswallpaper;

final class TrackInfoReadyListener
	implements PreviewTask.Listener
{

	final Audio425223 activity;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio425223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows DLG_TRACK_INFO after removing DLG_GETTING_TRACK_INFO. A null metadata leaves artist,
	 * album and year empty, and Shoutcast text is always cleared.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(Audio425223.DLG_GETTING_TRACK_INFO);
		// Clearing infoTask and pendingTrackInfoItem marks the request as finished before the new
		// dialog opens.
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The scroll position goes back to the top each time a track is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
        
		activity.showDialog(Audio425223.DLG_TRACK_INFO);
	}
}
