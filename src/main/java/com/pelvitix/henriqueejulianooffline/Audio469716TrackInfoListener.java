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
    	// Dialog 3 is removed before dialog 2 is shown. With null info, artist, album and year
    	// become empty strings, not null.
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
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
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
    }
	
}
