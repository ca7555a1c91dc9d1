package com.nordeto.hyunamusicofalbum;

/**
 * Fallback that shows the info dialog with only the title and path when no track details can be
 * obtained.
 */
final class AudioActivityItemDialogRunnable implements Runnable {
    final AudioActivity this$0;
    final AudioItem val$a;

    AudioActivityItemDialogRunnable(AudioActivity audioActivity, AudioItem audioitem) {
        this$0 = audioActivity;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioActivity.access$5300(this$0);
        AudioActivity.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoYear = "";
        this$0.infoPath = val$a.path;
        AudioActivity.access$5100(this$0);
        this$0.infoDialogRequested = true;
        this$0.showDialog(2);
    }
}
