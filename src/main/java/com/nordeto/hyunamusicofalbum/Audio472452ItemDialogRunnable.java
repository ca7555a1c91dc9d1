package com.nordeto.hyunamusicofalbum;

/**
 * Fallback that opens the info dialog with only the item's own title and description.
 */
final class Audio472452ItemDialogRunnable
  implements Runnable
{
  final Audio472452 this$0;
  final AudioItem val$a;

  Audio472452ItemDialogRunnable(Audio472452 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio472452.access$5300(this.this$0);
    Audio472452.access$5500(this.this$0);
    Audio472452 activity = this.this$0;
    activity.infoTitle = this.val$a.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoDetails = "";
    activity.infoComment = "";
    activity.infoDescription = this.val$a.description;
    Audio472452.access$5100(this.this$0);
    this.this$0.infoRequested = true;
    this.this$0.showDialog(2);
  }
}
