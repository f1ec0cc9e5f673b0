/*
 * Fills the owner's track info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then replaces the progress dialog with the track info dialog.
 */
package com.pelvitix.henriqueejulianooffline;

final class Audio469716TrackInfoRunnable implements Runnable {
	final Audio469716 owner;
	final AudioItem item;
	
	Audio469716TrackInfoRunnable(Audio469716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the title and description.
		owner.removeDialog(Audio469716.DIALOG_TRACK_INFO_PROGRESS);
		// Clears the pending request before the fields are filled.
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio469716.DIALOG_TRACK_INFO);
    }
	
}
