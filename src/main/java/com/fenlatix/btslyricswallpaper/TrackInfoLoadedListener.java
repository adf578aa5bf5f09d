package com.fenlatix.btslyricswallpaper;

final class TrackInfoLoadedListener implements TrackInfoListener
{

		TrackInfoLoadedListener(Audio440268 outer, AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		final Audio440268 outer;
		final AudioItem item;

		/**
		 * Closes dialog 3 and copies the item's title and description into outer. Artist, album
		 * and year come from info, or are empty strings when info is null. Dialog 2 is shown last.
		 */
		@Override
		public final void onTrackInfo(final TrackInfo info)
		{
			outer.removeDialog(3);
			Audio440268.clearTrackInfoState(outer);
			outer.trackInfoTitle = item.title;
			if (info != null)
			{
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio440268.refreshTrackInfoViews(outer);
			outer.showingTrackInfo = true;
			Audio440268.prepareTrackInfoDialog(outer);
			outer.showDialog(2);
		}
	
}
