package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio472452TrackInfoErrorRunnable
  implements Runnable
{
  final Audio472452 this$0;

  Audio472452TrackInfoErrorRunnable(Audio472452 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
