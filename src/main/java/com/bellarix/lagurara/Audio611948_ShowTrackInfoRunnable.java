/*
 * Fills the Audio611948 screen's track-info fields from the item alone, with no tag lookup. It
 * takes down the progress dialog, the refresh spinner and the blinking, copies the title and
 * description, and blanks artist, album, year and stats text. Then it opens the track-info dialog.
 */
package com.bellarix.lagurara;

final class Audio611948_ShowTrackInfoRunnable implements Runnable {
  final Audio611948 audio;
  final AudioItem item;

  Audio611948_ShowTrackInfoRunnable(Audio611948 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(Audio611948.INDETERMINATE_DIALOG_ID);
    this.audio.hideRefreshProgress();
    this.audio.stopBlinking();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistAdapter();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio611948.TRACK_INFO_DIALOG_ID);
  }
}
