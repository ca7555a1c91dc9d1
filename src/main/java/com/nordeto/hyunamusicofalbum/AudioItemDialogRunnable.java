/*
 * Shows info dialog 2 using only the item's title and path, after removing dialog 3 and stopping
 * the wait for track info; artist, album, genre and comment are blanked before the text is
 * composed.
 */
package com.nordeto.hyunamusicofalbum;

final class AudioItemDialogRunnable implements Runnable {
    final Audio472459 audio;
    final AudioItem item;

    AudioItemDialogRunnable(final Audio472459 audioactivity, final AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472459.stopWaitingForTrackInfo(audio);
        Audio472459.removeInfoDialog(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472459.composeInfoText(audio);
        // Set only after composeInfoText, just before the dialog is shown.
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
