package com.pelvitix.henriqueejulianooffline;

/**
 * Fills the track info fields for one item from the expand callback. A null trackinfo blanks
 * artist, album and year.
 */
final class Audio469711$17 implements ExpandCallback {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711$17(Audio469711 audio469711, AudioItem audioitem) {
        outer = audio469711;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        outer.removeDialog(3);
        Audio469711.access$5300(outer);
        outer.trackInfoTitle = item.title;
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
        Audio469711.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio469711.access$5500(outer);
        outer.showDialog(2);
    }
}
