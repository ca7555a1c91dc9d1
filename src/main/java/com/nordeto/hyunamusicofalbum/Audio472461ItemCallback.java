/*
 * Relays an item request's outcome for one audio item to the activity: a result goes to its static
 * handler together with the item, while an error may only record a message.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472461ItemCallback implements ItemRequest.Callback
{
    final Audio472461 activity;
    final AudioItem item;

    Audio472461ItemCallback(Audio472461 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other error code leaves errorMessage as it was.
        if (code == -3 || code == -1)
            activity.errorMessage = message;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        Audio472461.handleItemResult(activity, item, result);
    }
}
