package com.nordeto.hyunamusicofalbum;

/**
 * Lookup callback for one audio item; results are passed on to the activity for that item.
 */
final class AudioActivityItemCallback implements ItemRequest.Callback {
    final AudioActivity this$0;
    final AudioItem val$a;

    AudioActivityItemCallback(AudioActivity audioActivity, AudioItem audioitem) {
        this$0 = audioActivity;
        val$a = audioitem;
    }

    @Override
    public final void onResult(ItemResult result) {
        AudioActivity.access$3300(this$0, val$a, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this$0.lookupMessage = message;
    }
}
