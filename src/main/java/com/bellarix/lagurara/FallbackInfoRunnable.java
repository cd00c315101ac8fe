/*
 * Closes the track-info progress dialog, stops the refresh indicator and the blinking, and fills
 * the owner's track-info fields from the item's title and description alone, blanking artist,
 * album, year and the Shoutcast text. It then refreshes the playlist view and opens the track-info
 * dialog.
 */
package com.bellarix.lagurara;

final class FallbackInfoRunnable implements Runnable {
    final Audio611959 outer;
    final AudioItem item;

    FallbackInfoRunnable(Audio611959 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void run() {
	// Dialog 3: track info progress
	outer.removeDialog(3);
	outer.hideRefreshProgress();
	outer.stopBlinking();

	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";

	outer.trackInfoShoutcast = "";

	outer.trackInfoDescription = item.description;

	outer.refreshPlaylistView();

	outer.showingTrackInfo = true;

	// Dialog 2: track info
	outer.showDialog(2);
    }
}
