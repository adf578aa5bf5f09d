package com.fenlatix.btslyricswallpaper;

final class TrackInfoReadyListener
	implements PreviewTask.Listener
{

	final Audio425223 this$0;
	final AudioItem val$item;
	
	TrackInfoReadyListener(Audio425223 audio425223, AudioItem audioItem)
	{
		this$0 = audio425223;
		val$item = audioItem;
	}

	/**
	 * Shows the info dialog (2) after removing dialog 3. A null trackinfo leaves artist, album and
	 * year empty, and Shoutcast text is always cleared.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata trackinfo)
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
        
		this$0.showDialog(2);
	}
}
