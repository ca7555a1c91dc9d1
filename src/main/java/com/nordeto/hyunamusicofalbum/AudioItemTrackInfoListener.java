/*
 * Fills the activity's info fields from the track details it receives, taking title and path from
 * the item, then composes the text and replaces any open info dialog with dialog 2.
 */
package com.nordeto.hyunamusicofalbum;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audio472459 audio;
    final AudioItem item;

    AudioItemTrackInfoListener(final Audio472459 audioactivity, final AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio472459.stopWaitingForTrackInfo(audio);
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and genre.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472459.composeInfoText(audio);
        audio.infoReady = true;
        Audio472459.removeInfoDialog(audio);
        audio.showDialog(2);
    }
}
