package com.bellarix.lagurara;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio611954 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio611954 audio611954, AudioItem audioItem) {
        this.audio = audio611954;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata cursor) {
        // Dialog 3 is removed before dialog 2 is shown. A null result clears artist, album and
        // year, so values from an earlier track are not shown.
        this.audio.removeDialog(3);
        this.audio.hideRefreshProgress();
        this.audio.infoTitle = this.item.title;
        if (cursor != null) {
            this.audio.infoArtist = cursor.artist;
            this.audio.infoAlbum = cursor.album;
            this.audio.infoYear = cursor.year;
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
        this.audio.showDialog(2);
    }
}
