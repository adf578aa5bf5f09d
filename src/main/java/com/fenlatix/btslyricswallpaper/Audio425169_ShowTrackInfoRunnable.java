/*
 * Runnable that shows track info without metadata: it removes dialog 3, clears the activity's
 * pending info task, fills the info fields from the item alone, and shows dialog 2.
 */
package com.fenlatix.btslyricswallpaper;

final class Audio425169_ShowTrackInfoRunnable
  implements Runnable
{
  final AudioItem audioItem;
  final Audio425169 activity;
  
  Audio425169_ShowTrackInfoRunnable(Audio425169 activity, AudioItem item)
  {
    this.activity = activity;
    audioItem = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null; activity.pendingInfoItem = null;
    activity.trackInfoTitle = audioItem.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier track do not show.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
