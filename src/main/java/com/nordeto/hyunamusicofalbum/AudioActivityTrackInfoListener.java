/*
 * Takes the track info fetched for one item and fills the activity's info fields from it. It then
 * rebuilds the info text and shows dialog 2 in place of dialog 3.
 */
package com.nordeto.hyunamusicofalbum;

final class AudioActivityTrackInfoListener implements TrackInfoListener {
    final AudioActivity activity;
    final AudioItem item;

    AudioActivityTrackInfoListener(AudioActivity audioActivity, AudioItem audioitem) {
        activity = audioActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioActivity.stopWaitingForTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // Year is always blank here, whatever trackInfo holds.
        activity.infoYear = "";
        activity.infoPath = item.path;
        AudioActivity.composeInfoText(activity);
        activity.infoDialogRequested = true;
        // The old info dialog is dropped after the text is composed, so showDialog(2) builds a new
        // one from the fresh text.
        AudioActivity.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
