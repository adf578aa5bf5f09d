package com.fenlatix.btslyricswallpaper;

final class Audio425169_ShowTrackInfoRunnable
  implements Runnable
{
  final AudioItem audioItem;
  final Audio425169 this$0;
  
  Audio425169_ShowTrackInfoRunnable(Audio425169 activity, AudioItem item)
  {
    this$0 = activity;
    audioItem = item;
  }
  
  @Override
  public final void run()
  {
    // Same flow as the track info listener but with no lookup data: only the title and description
    // come from the item.
    this$0.removeDialog(3);
    this$0.infoTask = null; this$0.pendingInfoItem = null;
    this$0.trackInfoTitle = audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
