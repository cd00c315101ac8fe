/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.bellarix.lagurara;

import android.widget.Toast;

final class MissingInfoRunnable implements Runnable {
    final Audio611959 outer;

    MissingInfoRunnable(Audio611959 owner) {
	outer = owner;
    }

    @Override
    public final void run() {
	// Dialog 3: track info progress
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
