package com.pelvitix.henriqueejulianooffline;

/**
 * Shows track info for the item with only its title and description, with every other field blank.
 */
final class Audio469711$18 implements Runnable {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711$18(Audio469711 audio469711, AudioItem audioitem) {
        outer = audio469711;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio469711.access$5300(outer);
        // Unlike the callback path, access$5500 runs here before the fields are set.
        Audio469711.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio469711.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
