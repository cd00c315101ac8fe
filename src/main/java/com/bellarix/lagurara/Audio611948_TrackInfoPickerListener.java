/*
 * Carries one item through an HtmlTrackInfoTask lookup, so that stats loaded for a stream reach
 * the Audio611948 screen's showTrackInfo together with the item they belong to.
 */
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
   * Only an unparseable page or no server keeps the stream uri in lastBadHtml. Other errors are
   * dropped.
   */
  @Override
  public final void onError(String uri, int errorCode) {
    if ((errorCode == HtmlTrackInfoTask.ERROR_UNPARSEABLE) || (errorCode == HtmlTrackInfoTask.ERROR_NOT_A_SERVER))
      this.audio.lastBadHtml = uri;
  }
}
