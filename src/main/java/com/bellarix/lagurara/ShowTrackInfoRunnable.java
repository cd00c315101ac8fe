/*
 * Runs on the given Audio611954 to show the track info dialog from the item's own title and
 * description, after removing the progress dialog and stopping the refresh indicator and blinking.
 */
package com.bellarix.lagurara;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio611954 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio611954 audio611954, AudioItem audioItem) {
        this.audio = audio611954;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio611954.INDETERMINATE_DIALOG_ID);
        this.audio.hideRefreshProgress();
        this.audio.stopBlink();
        this.audio.infoTitle = this.item.title;
        // Artist, album, year and shoutcast are emptied so the dialog shows no values left from an
        // earlier track.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.refreshPlaylistAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio611954.TRACK_INFO_DIALOG_ID);
    }
}
