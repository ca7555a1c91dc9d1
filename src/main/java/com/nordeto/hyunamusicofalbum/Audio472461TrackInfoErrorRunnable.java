/*
 * Run when track info cannot be obtained: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

final class Audio472461TrackInfoErrorRunnable implements Runnable {
    final Audio472461 activity;
    Audio472461TrackInfoErrorRunnable(Audio472461 audio) { activity = audio; }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
