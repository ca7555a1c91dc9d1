/*
 * Shows track info built from the item alone: title and path come from the item, and artist,
 * album, year and comment are blanked so no values from an earlier track remain.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472461ItemDialogRunnable implements Runnable
{
    final Audio472461 activity;
    final AudioItem item;

    Audio472461ItemDialogRunnable(Audio472461 audio, final AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio472461.stopWaitingForTrackInfo(activity);
        Audio472461.removeInfoDialog(activity);
        activity.trackTitle = item.title;
        // Empty strings rather than null, matching the listener's fallback when no track info
        // arrives.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audio472461.composeInfoText(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
