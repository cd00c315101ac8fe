/*
 * Removes the progress dialog on the given Audio611954 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.bellarix.lagurara;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio611954 audio;

    TrackInfoFailedRunnable(Audio611954 audio611954) {
        this.audio = audio611954;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio611954.INDETERMINATE_DIALOG_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
