/*
 * Fallback for Audio469711 when there is no tag data. It does the same teardown as the listener,
 * closing the progress dialog and clearing the request. It then opens DIALOG_STREAM_ID at a fresh
 * scroll position, so nothing from an earlier item shows.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Shows track info for the item with only its title and description, with every other field blank.
 */
final class Audio469711TrackInfoRunnable implements Runnable {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711TrackInfoRunnable(Audio469711 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio469711.DIALOG_PROGRESS_ID);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio469711.DIALOG_STREAM_ID);
    }
}
