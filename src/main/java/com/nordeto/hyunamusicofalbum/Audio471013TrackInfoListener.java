/*
 * Handles a track-info answer for one item. It closes dialog 3, stops the wait and fills the
 * activity's info fields: artist, album and details come from the result, and the title and
 * description come from the item. It then composes the info text, replaces the old info dialog and
 * shows dialog 2.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio471013TrackInfoListener
  implements TrackInfoListener
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013TrackInfoListener(Audio471013 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio471013.stopWaitingForTrackInfo(this.activity);
    activity.infoTitle = this.item.title;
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
    activity.infoDescription = this.item.description;
    Audio471013.composeInfoText(this.activity);
    // This is set before removeInfoDialog runs, which differs from the order in the Runnable variant.
    activity.infoRequested = true;
    Audio471013.removeInfoDialog(this.activity);
    activity.showDialog(2);
  }
}
