package com.bellarix.lagurara;

import android.widget.Toast;

final class Audio611950_TrackInfoFailedRunnable implements Runnable {
  final Audio611950 audio;

  Audio611950_TrackInfoFailedRunnable(Audio611950 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a toast. A duration of 1 equals Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
