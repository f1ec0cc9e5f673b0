package com.pelvitix.henriqueejulianooffline;

final class Audio469716TrackInfoListener implements TrackInfoListener {
	final Audio469716 owner;
	final AudioItem item;
	
	Audio469716TrackInfoListener(Audio469716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	// The progress dialog is removed before the track info dialog is shown. With null info,
    	// artist, album and year become empty strings, not null.
    	owner.removeDialog(Audio469716.DIALOG_TRACK_INFO_PROGRESS);
    	owner.clearTrackInfoRequest();
		owner.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0)
				? info.title : item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";

		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio469716.DIALOG_TRACK_INFO);
		
    }
	
}
