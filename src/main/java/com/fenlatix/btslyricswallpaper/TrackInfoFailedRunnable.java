/*
 * Runnable reporting a failed track-info lookup: it removes dialog 3 from the owner and shows a
 * long toast with the failure message.
 */
package com.fenlatix.btslyricswallpaper;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Dialog 3 is removed before the message appears.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoFailedRunnable(Audio440268 outer)
		{
			this.outer = outer;
		}

		final Audio440268 outer;
	
}
