package com.fenlatix.btslyricswallpaper;

final class Audio425169_TrackInfoListener
  implements PreviewTask.Listener
{
  final AudioItem audioItem;
  final Audio425169 this$0;
  
  Audio425169_TrackInfoListener(Audio425169 activity, AudioItem item)
  {
    this$0 = activity;
    audioItem = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata trackInfo)
  {
    // Dialog 3 is removed and the fields are refilled before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.infoTask = null; this$0.pendingInfoItem = null;
    this$0.trackInfoTitle = audioItem.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without track info, artist, album and year are set to empty strings rather than kept from
      // an earlier item.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
