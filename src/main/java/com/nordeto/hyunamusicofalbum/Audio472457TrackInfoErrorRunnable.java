/*
 * Drops dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

final class Audio472457TrackInfoErrorRunnable implements Runnable {
    final Audio472457 audio;
    
    Audio472457TrackInfoErrorRunnable(Audio472457 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
