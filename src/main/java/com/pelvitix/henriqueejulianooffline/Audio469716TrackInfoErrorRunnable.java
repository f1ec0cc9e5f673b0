package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469716TrackInfoErrorRunnable implements Runnable {
	final Audio469716 owner;
	
	Audio469716TrackInfoErrorRunnable(Audio469716 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.error_no_current_track_to_get_info_on, Toast.LENGTH_LONG).show();
    }

}
