package com.bellarix.lagurara;

import android.widget.Toast;

final class Audio611948_TrackInfoFailedRunnable implements Runnable {
  final Audio611948 audio;

  Audio611948_TrackInfoFailedRunnable(Audio611948 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a toast. A duration of 1 equals Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
