/*
 * Forwards an item request's outcome for one item to Audio471013.handleItemResult, using the
 * activity and item captured at construction. Errors are stored on the activity only for codes -3
 * and -1.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio471013ItemCallback
  implements ItemRequest.Callback
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013ItemCallback(Audio471013 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    Audio471013.handleItemResult(this.activity, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Any other error code is ignored, leaving errorMessage as it was.
    if ((code == -3) || (code == -1))
      this.activity.errorMessage = message;
  }
}
