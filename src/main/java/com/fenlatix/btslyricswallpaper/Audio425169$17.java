package com.fenlatix.btslyricswallpaper;

final class Audio425169$17
  implements TrackInfoListener
{
  final AudioItem audioItem;
  final Audio425169 this$0;
  
  Audio425169$17(Audio425169 activity, AudioItem item)
  {
    this$0 = activity;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the fields are refilled before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio425169.clearTrackInfo(this$0);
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
    Audio425169.refreshTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    Audio425169.updateTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
