/*
 * Shows info dialog 2 for an item using only its title and description. Before that it removes
 * dialog 3, stops the track-info wait and drops the old info dialog. It blanks the artist, album,
 * details and comment fields so that no values from an earlier track remain.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio471013ItemDialogRunnable
  implements Runnable
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013ItemDialogRunnable(Audio471013 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio471013.stopWaitingForTrackInfo(this.activity);
    Audio471013.removeInfoDialog(this.activity);
    activity.infoTitle = this.item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoDetails = "";
    activity.infoComment = "";
    activity.infoDescription = this.item.description;
    Audio471013.composeInfoText(this.activity);
    this.activity.infoRequested = true;
    this.activity.showDialog(2);
  }
}
