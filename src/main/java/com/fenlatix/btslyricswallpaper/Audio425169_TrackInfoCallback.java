/*
 * Callback that passes a preview task's metadata to the activity's track-info dialog and keeps the
 * HTML only for error codes -3 and -1.
 */
package com.fenlatix.btslyricswallpaper;

final class Audio425169_TrackInfoCallback
  implements PreviewTask.Callback
{
  final AudioItem audioItem;
  final Audio425169 activity;
  
  Audio425169_TrackInfoCallback(Audio425169 activity, AudioItem item)
  {
    this.activity = activity;
    audioItem = item;
  }
  
  @Override
  public final void onHtmlError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      // Other codes leave lastBadHtml as it was.
      activity.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onMetadata(TrackMetadata result)
  {
    activity.showTrackInfoDialog(audioItem, result);
  }
}
