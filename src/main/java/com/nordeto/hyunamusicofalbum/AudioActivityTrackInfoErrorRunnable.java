/*
 * Runs when track info can't be fetched: it removes dialog 3 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

final class AudioActivityTrackInfoErrorRunnable implements Runnable {
    final AudioActivity activity;

    AudioActivityTrackInfoErrorRunnable(AudioActivity audioActivity) {
        activity = audioActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
