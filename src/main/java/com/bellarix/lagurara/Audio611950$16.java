package com.bellarix.lagurara;

final class Audio611950$16 implements ShoutcastStatsLoader.PickerListener {
  final Audio611950 audio;
  final AudioItem item;

  Audio611950$16(Audio611950 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ShoutcastStats stats) {
    Audio611950.access$3300(this.audio, this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
