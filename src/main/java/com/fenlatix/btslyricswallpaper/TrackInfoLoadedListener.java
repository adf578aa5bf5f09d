/*
 * Listener that, once metadata for a track arrives, closes dialog 3, clears the owner's pending
 * task and item, fills the owner's track-info fields from the item and metadata, then opens dialog
 * 2.
 */
package com.fenlatix.btslyricswallpaper;

final class TrackInfoLoadedListener implements PreviewTask.Listener
{

		TrackInfoLoadedListener(Audio440268 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		final Audio440268 outer;
		final AudioItem item;

		@Override
		public final void onMetadataLoaded(final TrackMetadata info)
		{
			outer.removeDialog(3);
			// Clearing these marks the lookup as finished, so the owner no longer treats a request
			// as pending.
			outer.trackInfoTask = null; outer.trackInfoItem = null;
			outer.trackInfoTitle = item.title;
			// Null metadata leaves artist, album and year as empty strings rather than null.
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
			// The info view starts scrolled to the top each time.
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	
}
