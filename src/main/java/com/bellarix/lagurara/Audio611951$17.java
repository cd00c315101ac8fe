package com.bellarix.lagurara;

final class Audio611951$17 implements TrackInfoListener {
	final Audio611951 outer;
	final AudioItem item;
	
	Audio611951$17(Audio611951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio611951.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio611951.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio611951.access$5500(outer);
		outer.showDialog(2);
	}
}
