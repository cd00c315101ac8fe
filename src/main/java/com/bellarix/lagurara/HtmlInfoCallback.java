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
    public final void onError(String errorMessage, int errorType) {
	// Only error types -3 and -1 keep the message, in lastBadHtml. Any other type is dropped.
	switch (errorType) {
	case -3:
	case -1:
	    outer.lastBadHtml = errorMessage;
	    break;
	}
    }
}
