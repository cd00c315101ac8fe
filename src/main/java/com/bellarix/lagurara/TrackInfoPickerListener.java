package com.bellarix.lagurara;

final class TrackInfoPickerListener implements HtmlTrackInfoTask.PickerListener {
    final Audio611954 audio;
    final AudioItem item;

    TrackInfoPickerListener(Audio611954 audio611954, AudioItem audioItem) {
        this.audio = audio611954;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ShoutcastStats cursor) {
        this.audio.showTrackInfoDialog(this.item, cursor);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if ((i == -3) || (i == -1)) {
            this.audio.lastBadHtml = str;
        }
    }
}
