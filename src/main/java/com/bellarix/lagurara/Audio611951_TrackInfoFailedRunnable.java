/*
 * Failure runnable that closes dialog 3 and shows a long unable-to-get-track-info toast, using
 * outer as the toast's Context.
 */
package com.bellarix.lagurara;

import android.widget.Toast;

final class Audio611951_TrackInfoFailedRunnable implements Runnable {
	final Audio611951 outer;
	
	Audio611951_TrackInfoFailedRunnable(Audio611951 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so the two are never shown together.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
