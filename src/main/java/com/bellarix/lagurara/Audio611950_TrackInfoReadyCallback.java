/*
 * Carries the item from the lookup request to the moment its metadata result arrives. Title and
 * description always come from the item, never from the metadata, and the shoutcast field is
 * always blanked whatever the result.
 */
package com.bellarix.lagurara;

final class Audio611950_TrackInfoReadyCallback implements TrackInfoCallback {
  final Audio611950 audio;
  final AudioItem item;

  Audio611950_TrackInfoReadyCallback(Audio611950 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Closes the progress dialog, fills the track-info fields and shows the track-info dialog. A null metadata clears
   * artist, album and year to empty strings, so earlier values are not left behind.
   */
  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    this.audio.removeDialog(Audio611950.INDETERMINATE_DIALOG_ID);
    this.audio.hideRefreshProgress();
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null) {
      // Values are copied as given, so a non-null metadata whose fields are null passes those
      // nulls on to the audio object.
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistAdapter();
    this.audio.showingTrackInfo = true;
    // Blinking stops only after the fields and flag are set, just before the dialog opens, unlike
    // the runnable path, which stops it first.
    this.audio.stopBlinking();
    this.audio.showDialog(Audio611950.TRACK_INFO_DIALOG_ID);
  }
}
