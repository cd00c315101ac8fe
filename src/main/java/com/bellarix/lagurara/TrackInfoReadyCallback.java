package com.bellarix.lagurara;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio611954 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio611954 audio611954, AudioItem audioItem) {
        this.audio = audio611954;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The progress dialog is removed before the track-info dialog is shown. A null result clears artist, album and
        // year, so values from an earlier track are not shown.
        this.audio.removeDialog(Audio611954.INDETERMINATE_DIALOG_ID);
        this.audio.hideRefreshProgress();
        this.audio.infoTitle = this.item.title;
        if (metadata != null) {
            this.audio.infoArtist = metadata.artist;
            this.audio.infoAlbum = metadata.album;
            this.audio.infoYear = metadata.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.refreshPlaylistAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.stopBlink();
        this.audio.showDialog(Audio611954.TRACK_INFO_DIALOG_ID);
    }
}
