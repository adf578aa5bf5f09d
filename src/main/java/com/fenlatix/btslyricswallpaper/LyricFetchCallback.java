package com.fenlatix.btslyricswallpaper;

final class LyricFetchCallback implements PreviewTask.Callback
{

		LyricFetchCallback(Audio440268 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		final Audio440268 outer;
		final AudioItem item;

		@Override
		public final void onMetadata(TrackMetadata result)
		{
			outer.onTrackInfoLoaded(item, result);
		}

		@Override
		public final void onHtmlError(String html, int errorCode)
		{
			// Only error codes -3 and -1 keep the returned html in outer.lastBadHtml. Any
			// other error is ignored.
			if (errorCode == -3 || errorCode == -1)
			{
				outer.lastBadHtml = html;
			}
		}
		
}
