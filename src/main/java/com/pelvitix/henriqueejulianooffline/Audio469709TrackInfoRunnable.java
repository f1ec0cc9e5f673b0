/*
 * Unlike the listener, this skips the pending-item check. Running it always closes dialog 3,
 * clears the request and opens dialog 2, with every lookup field blanked.
 */
package com.pelvitix.henriqueejulianooffline;

final class Audio469709TrackInfoRunnable implements Runnable {
    final Audio469709 outer;
    final AudioItem item;

    Audio469709TrackInfoRunnable(final Audio469709 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the same dialog with no lookup data: only title and description come from the item.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
