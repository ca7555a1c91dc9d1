/*
 * Shows the info dialog for an item using only its title and path. It removes dialog 3, stops any
 * wait for track info and drops the old info dialog, then blanks the other info fields, rebuilds
 * the info text, flags the request and shows dialog 2.
 */
package com.nordeto.hyunamusicofalbum;

final class AudioActivityItemDialogRunnable implements Runnable {
    final AudioActivity activity;
    final AudioItem item;

    AudioActivityItemDialogRunnable(AudioActivity audioActivity, AudioItem audioitem) {
        activity = audioActivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioActivity.stopWaitingForTrackInfo(activity);
        AudioActivity.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoYear = "";
        activity.infoPath = item.path;
        AudioActivity.composeInfoText(activity);
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }
}
