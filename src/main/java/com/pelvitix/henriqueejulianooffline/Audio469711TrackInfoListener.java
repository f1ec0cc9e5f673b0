package com.pelvitix.henriqueejulianooffline;

/**
 * Fills the track info fields for one item from the track-info listener. A null trackinfo blanks
 * artist, album and year.
 */
final class Audio469711TrackInfoListener implements TrackInfoListener {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711TrackInfoListener(Audio469711 audio469711, AudioItem audioitem) {
        outer = audio469711;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = (trackinfo != null && trackinfo.title != null && trackinfo.title.length() > 0) ? trackinfo.title : item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
