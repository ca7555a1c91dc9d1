package com.nordeto.hyunamusicofalbum;

/**
 * Fallback that opens the info dialog with only the item's own title and description.
 */
final class Audio471013ItemDialogRunnable
  implements Runnable
{
  final Audio471013 this$0;
  final AudioItem val$a;

  Audio471013ItemDialogRunnable(Audio471013 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio471013.access$5300(this.this$0);
    Audio471013.access$5500(this.this$0);
    Audio471013 activity = this.this$0;
    activity.infoTitle = this.val$a.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoDetails = "";
    activity.infoComment = "";
    activity.infoDescription = this.val$a.description;
    Audio471013.access$5100(this.this$0);
    this.this$0.infoRequested = true;
    this.this$0.showDialog(2);
  }
}
