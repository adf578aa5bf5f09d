package com.fenlatix.btslyricswallpaper;

final class LyricFetchCallback implements LyricFetcher.Callback
{

		LyricFetchCallback(Audio440268 outer, AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		final Audio440268 outer;
		final AudioItem item;

		@Override
		public final void onResult(TrackMetadata result)
		{
			Audio440268.showTrackMetadata(outer, item, result);
		}

		@Override
		public final void onError(String html, int errorCode)
		{
			// Only error codes -3 and -1 keep the returned html in outer.lastFetchedHtml. Any
			// other error is ignored.
			if (errorCode == -3 || errorCode == -1)
			{
				outer.lastFetchedHtml = html;
			}
		}
		
}
