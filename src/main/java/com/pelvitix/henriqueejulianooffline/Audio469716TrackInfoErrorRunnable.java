package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469716TrackInfoErrorRunnable implements Runnable {
	final Audio469716 owner;
	
	Audio469716TrackInfoErrorRunnable(Audio469716 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes the progress dialog and shows a long toast instead of the track info dialog.
		owner.removeDialog(Audio469716.DIALOG_TRACK_INFO_PROGRESS);
		
		Toast.makeText(owner, R.string.error_no_current_track_to_get_info_on, Toast.LENGTH_LONG).show();
    }

}
