/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio472459 audio;

    TrackInfoErrorRunnable(final Audio472459 audioactivity) {
        audio = audioactivity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
