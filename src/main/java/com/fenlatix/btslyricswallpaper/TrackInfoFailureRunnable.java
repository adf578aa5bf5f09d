/*
 * Closes the waiting dialog and shows a long toast when track info could not be fetched, leaving
 * the activity's pending-request fields as they are.
 */
package com.fenlatix.btslyricswallpaper;

import android.widget.Toast;

final class TrackInfoFailureRunnable
	implements Runnable
{

	final Audio425223 activity;
	
	TrackInfoFailureRunnable(Audio425223 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio425223.DLG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
