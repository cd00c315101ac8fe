/*
 * Picker listener that hands the loaded Shoutcast stats, paired with the stored item, to the audio
 * object's showTrackInfo.
 */
package com.bellarix.lagurara;

final class Audio611950_TrackInfoPickerListener implements HtmlTrackInfoTask.PickerListener {
  final Audio611950 audio;
  final AudioItem item;

  Audio611950_TrackInfoPickerListener(Audio611950 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ShoutcastStats stats) {
    this.audio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String uri, int errorCode) {
    // Only these two codes record the URI in lastBadHtml, and a later one overwrites it. No error
    // path here closes a dialog.
    if ((errorCode == HtmlTrackInfoTask.ERROR_UNPARSEABLE) || (errorCode == HtmlTrackInfoTask.ERROR_NOT_A_SERVER))
      this.audio.lastBadHtml = uri;
  }
}
