/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio469713 owner;
	
	TrackInfoFailedRunnable(Audio469713 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3); // loading dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
