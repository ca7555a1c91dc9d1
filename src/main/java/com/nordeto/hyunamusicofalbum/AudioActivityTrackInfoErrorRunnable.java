package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long-duration toast saying the track info could not be retrieved.
 */
final class AudioActivityTrackInfoErrorRunnable implements Runnable {
    final AudioActivity this$0;

    AudioActivityTrackInfoErrorRunnable(AudioActivity audioActivity) {
        this$0 = audioActivity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
