/*
 * Passes an item lookup result to the activity's static handler; on error codes -3 or -1 it stores
 * the message in the activity's lookupMessage.
 */
package com.nordeto.hyunamusicofalbum;

final class AudioActivityItemCallback implements ItemRequest.Callback {
    final AudioActivity activity;
    final AudioItem item;

    AudioActivityItemCallback(AudioActivity audioActivity, AudioItem audioitem) {
        activity = audioActivity;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult result) {
        AudioActivity.handleItemResult(activity, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is dropped, and lookupMessage keeps its old value.
        if (code != -3 && code != -1) {
            return;
        }
        activity.lookupMessage = message;
    }
}
