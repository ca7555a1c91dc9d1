package com.nordeto.hyunamusicofalbum;

/**
 * Sends the item lookup result back to the activity and stores the title for the status values it
 * handles.
 */
final class AudioItemCallback implements ItemRequest.Callback {
    final Audio472459 audio;
    final com.nordeto.hyunamusicofalbum.AudioItem item;

    AudioItemCallback(final Audio472459 audioactivity, final com.nordeto.hyunamusicofalbum.AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(final ItemResult itemResult) {
        Audio472459.access$3300(audio, item, itemResult);
    }

    @Override
    public final void onError(final String title, final int status) {
        switch (status) {
            // Only statuses -3 and -1 update statusTitle; all other values are ignored.
            case -3:
            case -1:
                audio.statusTitle = title;
                break;
        }
    }
}
