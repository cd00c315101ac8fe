package com.bellarix.lagurara;

final class Audio611951_TrackInfoPickerListener implements HtmlTrackInfoTask.PickerListener {
	final Audio611951 outer;
	final AudioItem item;
	
	Audio611951_TrackInfoPickerListener(Audio611951 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStatsLoaded(ShoutcastStats stats) {
		outer.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL in lastFailedUrl. Every other code is ignored.
		switch (errorCode) {
		case -3 :
		case -1 :
			outer.lastFailedUrl = url;
			break;
		default :
			break;
		}
	}
}
