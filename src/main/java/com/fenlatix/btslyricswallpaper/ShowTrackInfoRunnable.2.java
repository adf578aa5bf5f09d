package com.fenlatix.btslyricswallpaper;

final class ShowTrackInfoRunnable implements Runnable
{

		ShowTrackInfoRunnable(Audio440268 outer, AudioItem item)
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
			Audio440268.clearTrackInfoState(outer);
			Audio440268.prepareTrackInfoDialog(outer);
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio440268.refreshTrackInfoViews(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	
}
