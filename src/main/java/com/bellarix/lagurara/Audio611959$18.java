package com.bellarix.lagurara;

final class Audio611959$18 implements Runnable {
    final Audio611959 outer;
    final AudioItem item;

    Audio611959$18(Audio611959 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void run() {
	// Dialog 3: track info progress
	outer.removeDialog(3);
	Audio611959.hideTrackInfoProgress(outer);
	Audio611959.refreshTrackInfoDialog(outer);

	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";

	outer.trackInfoShoutcast = "";

	outer.trackInfoDescription = item.description;

	Audio611959.updateTrackInfoViews(outer);

	outer.showingTrackInfo = true;

	// Dialog 2: track info
	outer.showDialog(2);
    }
}
