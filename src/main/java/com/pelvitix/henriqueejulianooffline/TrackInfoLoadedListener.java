/*
 * Receives a track info lookup result and shows the track info dialog. It removes dialog 3, clears
 * the request and fills the owner's fields from trackInfo, or blank when it is null.
 */
package com.pelvitix.henriqueejulianooffline;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final AudioItem item; final Audio469713 owner;
	
	TrackInfoLoadedListener(Audio469713 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3); // loading dialog
		owner.clearTrackInfoRequest();
		// Falls back to the item's title when trackInfo or its title is null or empty; for
		// example, a title of "" shows item.title.
		owner.title = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : item.title;
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.year = trackInfo.year;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		owner.shoutcast = "";
		owner.description = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}
	
}
