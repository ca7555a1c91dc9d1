/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be retrieved for the
 * current item.
 */
package com.nordeto.hyunamusicofalbum;

import android.widget.Toast;

final class Audio471013TrackInfoErrorRunnable
  implements Runnable
{
  final Audio471013 activity;

  Audio471013TrackInfoErrorRunnable(Audio471013 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
