/*
 * Passes metadata from a PreviewTask to the activity's showTrackInfo and keeps the HTML of some
 * failed responses in lastBadHtml.
 */
package com.fenlatix.btslyricswallpaper;

final class TrackLyricsCallback implements PreviewTask.Callback
{
	final Audio425223 activity;
	final AudioItem item;
	
	TrackLyricsCallback(Audio425223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onHtmlError(String html, int code)
	{
		// Only codes -3 and -1 store the HTML, and any other code is ignored.
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
