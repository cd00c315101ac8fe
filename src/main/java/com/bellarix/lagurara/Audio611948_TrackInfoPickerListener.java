package com.bellarix.lagurara;

final class Audio611948_TrackInfoPickerListener implements HtmlTrackInfoTask.PickerListener {
  final Audio611948 audio;
  final AudioItem item;

  Audio611948_TrackInfoPickerListener(Audio611948 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ShoutcastStats stats) {
    this.audio.showTrackInfo(this.item, stats);
  }

  /**
   * Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are dropped.
   */
  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
