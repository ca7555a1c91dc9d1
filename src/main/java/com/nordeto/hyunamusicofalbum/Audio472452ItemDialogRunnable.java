/*
 * Shows info dialog 2 for an item using only its title and description. Before that it removes
 * dialog 3, stops the track-info wait and drops the old info dialog. It blanks the artist, album,
 * details and comment fields so that no values from an earlier track remain.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472452ItemDialogRunnable
  implements Runnable
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452ItemDialogRunnable(Audio472452 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio472452.stopWaitingForTrackInfo(this.activity);
    Audio472452.removeInfoDialog(this.activity);
    activity.infoTitle = this.item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoDetails = "";
    activity.infoComment = "";
    activity.infoDescription = this.item.description;
    Audio472452.composeInfoText(this.activity);
    this.activity.infoRequested = true;
    this.activity.showDialog(2);
  }
}
