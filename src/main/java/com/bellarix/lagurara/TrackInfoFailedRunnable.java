package com.bellarix.lagurara;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio611954 audio;

    TrackInfoFailedRunnable(Audio611954 audio611954) {
        this.audio = audio611954;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
