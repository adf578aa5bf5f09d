package com.fenlatix.btslyricswallpaper;

final class ShowTrackInfoRunnable
	implements Runnable
{

	final Audio425223 this$0;
	final AudioItem val$item;
	
	ShowTrackInfoRunnable(Audio425223 audio425223, AudioItem audioItem)
	{
		this$0 = audio425223;
		val$item = audioItem;
	}

	/**
	 * Same dialog as a successful lookup, but only title and description are filled in; all other
	 * fields are blanked so nothing from an earlier track remains.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrackInfoItem = null;
		
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

final class ShowTrackMetadataRunnable implements Runnable
{

		ShowTrackMetadataRunnable(Audio440268 outer, AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		final Audio440268 outer;
		final AudioItem item;

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.trackInfoTask = null; outer.trackInfoItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	
}
