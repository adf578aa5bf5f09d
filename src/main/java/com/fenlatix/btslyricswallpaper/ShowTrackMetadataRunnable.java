/*
 * Fills the outer screen's track-info fields from one AudioItem, keeping only its title and
 * description and blanking the artist, album, year and SHOUTcast text, then swaps managed dialog 3
 * for dialog 2.
 */
package com.fenlatix.btslyricswallpaper;

final class ShowTrackMetadataRunnable implements Runnable
{

		ShowTrackMetadataRunnable(Audio440268 outer, AudioItem item)
		{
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
			// Starts the shown info scrolled back to its top.
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	
}
