/*
 * Receives track details for one item and fills the info fields. Artist, album and genre come from
 * the TrackInfo, or are empty when it is null; title and description come from the item.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472457TrackInfoListener implements TrackInfoListener {
    final Audio472457 audio;
    final AudioItem item;
    
    Audio472457TrackInfoListener(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.audio.removeDialog(3);
        Audio472457.stopWaitingForTrackInfo(this.audio);
        this.audio.infoTitle = this.item.title;
        if(track != null) {
            this.audio.infoArtist = track.artist;
            this.audio.infoAlbum = track.album;
            this.audio.infoGenre = track.genre;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // The text is composed before the old info dialog is removed and dialog 2 is shown, so the
        // new dialog reads the updated text.
        Audio472457.composeInfoText(this.audio);
        this.audio.infoDialogShown = true;
        Audio472457.removeInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
