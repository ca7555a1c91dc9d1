package com.nordeto.hyunamusicofalbum;

/**
 * Request callback that hands the result back to the owning activity for the captured item.
 */
final class Audio471013ItemCallback
  implements ItemRequest.Callback
{
  final Audio471013 this$0;
  final AudioItem val$a;

  Audio471013ItemCallback(Audio471013 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    Audio471013.access$3300(this.this$0, this.val$a, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; other errors are dropped here.
    if ((code == -3) || (code == -1))
      this.this$0.errorMessage = message;
  }
}
