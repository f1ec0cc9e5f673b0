/*
 * Shows the track info dialog for an item without fetched details. It removes dialog 3, clears the
 * pending request and takes the title and description from the item, with every other field blank.
 */
package com.pelvitix.henriqueejulianooffline;

final class TrackInfoEmptyRunnable implements Runnable {

	final AudioItem item; final Audio469713 owner;
	
	TrackInfoEmptyRunnable(Audio469713 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3); // loading dialog
		owner.clearTrackInfoRequest();
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.shoutcast = "";
		owner.description = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}
	
}
