/*
 * Handles a track's tag lookup result by filling the owning screen's track-info fields, then swaps
 * the progress dialog for the track-info dialog. A null result blanks artist, album and year.
 */
package com.bellarix.lagurara;

final class FileInfoCallback implements TrackInfoCallback {
    final Audio611959 outer;
    final AudioItem item;

    FileInfoCallback(Audio611959 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
	// Dialog 3: track info progress
	outer.removeDialog(3);
	outer.hideRefreshProgress();

	// Title and description come from the item, not the tags, so they show even when the lookup
	// failed.
	outer.trackInfoTitle = item.title;

	if (metadata != null) {
	    outer.trackInfoArtist = metadata.artist;
	    outer.trackInfoAlbum = metadata.album;
	    outer.trackInfoYear = metadata.year;
	} else {
	    // Empty strings replace the previous track's values when no metadata came back.
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}

	// Cleared because this path carries no stream stats.
	outer.trackInfoShoutcast = "";

	outer.trackInfoDescription = item.description;

	outer.refreshPlaylistView();

	outer.showingTrackInfo = true;

	// Blinking stops after all fields are set and before showDialog(2).
	outer.stopBlinking();

	// Dialog 2: track info
	outer.showDialog(2);
    }
}
