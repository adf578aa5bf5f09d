package com.fenlatix.btslyricswallpaper;

import android.widget.Toast;

final class Audio425169_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio425169 this$0;
  
  Audio425169_TrackInfoFailedRunnable(Audio425169 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dismisses dialog 3. The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
