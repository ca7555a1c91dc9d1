/*
 * Shows the info dialog for an item without track details: it clears dialog 3, stops the
 * track-info wait and closes any old info dialog. It then sets title and description from the item
 * and blanks the other fields before composing the text and showing dialog 2.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472457ItemDialogRunnable implements Runnable {
    final Audio472457 audio;
    final AudioItem item;
    
    Audio472457ItemDialogRunnable(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472457.stopWaitingForTrackInfo(this.audio);
        Audio472457.removeInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // The text is built from the fields set above, so they must be assigned first.
        Audio472457.composeInfoText(this.audio);
        this.audio.infoDialogShown = true;
        this.audio.showDialog(2);
    }
}
