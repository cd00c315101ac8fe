/*
 * Failure runnable that ends the indeterminate dialog and reports the lookup failure with a long
 * toast, using the audio object as the toast's Context.
 */
package com.bellarix.lagurara;

import android.widget.Toast;

final class Audio611950_TrackInfoFailedRunnable implements Runnable {
  final Audio611950 audio;

  Audio611950_TrackInfoFailedRunnable(Audio611950 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Closes the progress dialog and shows a toast.
    this.audio.removeDialog(Audio611950.INDETERMINATE_DIALOG_ID);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
