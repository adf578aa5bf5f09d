/*
 * Listener that, once metadata loads, removes dialog 3, clears the pending info task, fills the
 * activity's track-info fields, and shows dialog 2.
 */
package com.fenlatix.btslyricswallpaper;

final class Audio425169_TrackInfoListener
  implements PreviewTask.Listener
{
  final AudioItem audioItem;
  final Audio425169 activity;
  
  Audio425169_TrackInfoListener(Audio425169 activity, AudioItem item)
  {
    this.activity = activity;
    audioItem = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata trackInfo)
  {
    activity.removeDialog(3);
    activity.infoTask = null; activity.pendingInfoItem = null;
    activity.trackInfoTitle = audioItem.title;
    // A null result still opens the dialog, with artist, album and year blank and only the item's
    // title and description filled.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // Scroll resets to the top for each newly shown track.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
