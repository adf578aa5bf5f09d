package com.fenlatix.btslyricswallpaper;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
			Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		}

		TrackInfoFailedRunnable(Audio440268 outer)
		{
			super();
			this.outer = outer;
		}

		final Audio440268 outer;
	
}
