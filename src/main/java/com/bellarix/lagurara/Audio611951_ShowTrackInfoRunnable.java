/*
 * Runnable that closes dialog 3, stops refresh progress and blinking, then opens dialog 2 with
 * track-info fields taken only from the item's title and description.
 */
package com.bellarix.lagurara;

final class Audio611951_ShowTrackInfoRunnable implements Runnable {
	final Audio611951 outer;
	final AudioItem item;
	
	Audio611951_ShowTrackInfoRunnable(Audio611951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same fields as the track-info callback, but artist, album and year are always blank
		// here.
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.stopBlink();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistAdapter();
		// Set before showDialog(2), so the flag is already true when that call runs.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
