package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

final class Audio472457TrackInfoErrorRunnable extends Object implements Runnable {
    final /* synthetic */ Audio472457 audio;
    
    Audio472457TrackInfoErrorRunnable(Audio472457 audio0) {
        super();
        this.audio = audio0;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
