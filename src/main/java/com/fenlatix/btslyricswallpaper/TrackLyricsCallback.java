package com.fenlatix.btslyricswallpaper;

/**
 * Routes preview results for one item back to its owning Audio425223.
 */
final class TrackLyricsCallback implements PreviewTask.Callback
{
	final Audio425223 this$0;
	final AudioItem val$item;
	
	TrackLyricsCallback(Audio425223 audio425223, AudioItem audioItem)
	{
		this$0 = audio425223;
		val$item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onHtmlError(String html, int code)
	{
		// Codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
		if (code != -3)
		{
			if (code != -1)
			{
				return;
			}
		} else
		{
			this$0.lastBadHtml = html;
			return;
		}
		this$0.lastBadHtml = html;
	}
}
