/*
 * Receives track info for one audio item and copies it into the activity's track fields before
 * showing dialog 2; the title and path always come from the item, not from the track info.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472461TrackInfoListener implements TrackInfoListener
{
    final Audio472461 activity;
    final AudioItem item;

    Audio472461TrackInfoListener(Audio472461 audio, final AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio472461.stopWaitingForTrackInfo(activity);
        activity.trackTitle = item.title;
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // No comment is taken from the track info, so trackComment is blank in both branches.
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audio472461.composeInfoText(activity);
        activity.showTrackInfo = true;
        Audio472461.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
