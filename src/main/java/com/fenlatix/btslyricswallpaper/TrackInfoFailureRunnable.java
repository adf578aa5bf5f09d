package com.fenlatix.btslyricswallpaper;

import android.widget.Toast;

final class TrackInfoFailureRunnable
	implements Runnable
{

	final Audio425223 this$0;
	
	TrackInfoFailureRunnable(Audio425223 audio425223)
	{
		this$0 = audio425223;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
