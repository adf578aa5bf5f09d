/*
 * Runs when a track info lookup fails: it removes the screen's dialog 3, then shows a long toast
 * saying the info is unavailable.
 */
package com.fenlatix.btslyricswallpaper;

import android.widget.Toast;

final class Audio425169_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio425169 activity;
  
  Audio425169_TrackInfoFailedRunnable(Audio425169 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
