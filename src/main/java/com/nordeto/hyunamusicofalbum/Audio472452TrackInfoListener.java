package com.nordeto.hyunamusicofalbum;

/**
 * Shows the info dialog for the captured item once track info arrives.
 */
final class Audio472452TrackInfoListener
  implements TrackInfoListener
{
  final Audio472452 this$0;
  final AudioItem val$a;

  Audio472452TrackInfoListener(Audio472452 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio472452.access$5300(this.this$0);
    Audio472452 activity = this.this$0;
    activity.infoTitle = this.val$a.title;
    // A null result still opens the dialog, with empty artist, album and details fields.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoDetails = trackInfo.details;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDetails = "";
    }
    activity.infoComment = "";
    activity.infoDescription = this.val$a.description;
    Audio472452.access$5100(this.this$0);
    // This is set before access$5500 runs, which differs from the order in the Runnable variant.
    activity.infoRequested = true;
    Audio472452.access$5500(this.this$0);
    activity.showDialog(2);
  }
}
