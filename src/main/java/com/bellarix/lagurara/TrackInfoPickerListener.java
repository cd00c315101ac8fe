package com.bellarix.lagurara;

final class TrackInfoPickerListener implements HtmlTrackInfoTask.PickerListener {
    final Audio611954 audio;
    final AudioItem item;

    TrackInfoPickerListener(Audio611954 audio611954, AudioItem audioItem) {
        this.audio = audio611954;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ShoutcastStats stats) {
        this.audio.showTrackInfoDialog(this.item, stats);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only an unparseable page or no server keeps the stream uri in lastBadHtml. Other codes
        // are ignored.
        if ((errorCode == HtmlTrackInfoTask.ERROR_UNPARSEABLE) || (errorCode == HtmlTrackInfoTask.ERROR_NOT_A_SERVER)) {
            this.audio.lastBadHtml = uri;
        }
    }
}
