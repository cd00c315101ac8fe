/*
 * Callback that turns a metadata result for the stored item into dialog 2. Title and description
 * come from the item, and artist, album and year come from the metadata, or are blanks when it is
 * null.
 */
package com.bellarix.lagurara;

final class Audio611951_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio611951 outer;
	final AudioItem item;
	
	Audio611951_TrackInfoReadyCallback(Audio611951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistAdapter();
		outer.showingTrackInfo = true;
		// Blinking stops after the fields and flag are set, just before showDialog(2).
		outer.stopBlink();
		outer.showDialog(2);
	}
}
