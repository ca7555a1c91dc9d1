/*
 * Forwards an item request's outcome for one item to Audio472452.handleItemResult, using the
 * activity and item captured at construction. Errors are stored on the activity only for codes -3
 * and -1.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472452ItemCallback
  implements ItemRequest.Callback
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452ItemCallback(Audio472452 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    Audio472452.handleItemResult(this.activity, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Any other error code is ignored, leaving errorMessage as it was.
    if ((code == -3) || (code == -1))
      this.activity.errorMessage = message;
  }
}
