/*
 * Forwards SHOUTcast stats for one item to the owning screen's track-info display. It records the
 * stream URI in lastBadHtml when the page was missing or unreadable.
 */
package com.bellarix.lagurara;

final class HtmlInfoCallback implements HtmlTrackInfoTask.PickerListener {
    final Audio611959 outer;
    final AudioItem item;

    HtmlInfoCallback(Audio611959 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ShoutcastStats shoutcastStats) {
	outer.showTrackInfo(item, shoutcastStats);
    }

    @Override
    public final void onError(String uri, int errorType) {
	// Only these two error types keep the uri, in lastBadHtml. Any other type is dropped.
	switch (errorType) {
	case HtmlTrackInfoTask.ERROR_UNPARSEABLE:
	case HtmlTrackInfoTask.ERROR_NOT_A_SERVER:
	    outer.lastBadHtml = uri;
	    break;
	}
    }
}
