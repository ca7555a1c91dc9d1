package com.nordeto.hyunamusicofalbum;

/**
 * Fills the info fields from the looked-up track and shows dialog 2 in place of the progress
 * dialog 3.
 */
final class AudioActivityTrackInfoListener implements TrackInfoListener {
    final AudioActivity this$0;
    final AudioItem val$a;

    AudioActivityTrackInfoListener(AudioActivity audioActivity, AudioItem audioitem) {
        this$0 = audioActivity;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioActivity.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            // With no track info, the artist, album and genre are cleared so values from an
            // earlier item are not shown.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The year is always cleared because TrackInfo supplies none here.
        this$0.infoYear = "";
        this$0.infoPath = val$a.path;
        AudioActivity.access$5100(this$0);
        this$0.infoDialogRequested = true;
        AudioActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
