/*
 * Picker listener that forwards loaded Shoutcast stats, paired with the stored item, to
 * outer.showTrackInfo, and on certain errors notes the failing URL.
 */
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
		// Only these two codes record the URL in lastFailedUrl. Every other code is ignored.
		switch (errorCode) {
		case HtmlTrackInfoTask.ERROR_UNPARSEABLE :
		case HtmlTrackInfoTask.ERROR_NOT_A_SERVER :
			// A later error of either kind overwrites the earlier URL, so only the most recent one
			// is kept.
			outer.lastFailedUrl = url;
			break;
		default :
			break;
		}
	}
}
