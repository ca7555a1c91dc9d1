package com.nordeto.hyunamusicofalbum;

/**
 * Sends the item lookup result back to the activity and stores the message for the error codes it
 * handles.
 */
final class AudioItemCallback implements ItemRequest.Callback {
    final Audio472459 audio;
    final AudioItem item;

    AudioItemCallback(final Audio472459 audioactivity, final AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(final ItemResult itemResult) {
        Audio472459.handleItemResult(audio, item, itemResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        switch (code) {
            // Only codes -3 and -1 store the message; all other codes are ignored.
            case -3:
            case -1:
                audio.errorMessage = message;
                break;
        }
    }
}
