/*
 * Handles the tag lookup for one Audio469709 item. Closing dialog 3 and clearing the request
 * happen before the fields are written, so no later callback for the same request passes the
 * pending check. showingTrackInfo is set just before showDialog(2), so the dialog is prepared with
 * the new fields.
 */
package com.pelvitix.henriqueejulianooffline;

final class Audio469709TrackInfoListener implements TrackInfoListener {
    final Audio469709 outer; final AudioItem item;

    Audio469709TrackInfoListener(final Audio469709 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Results for an item that is no longer pending are dropped. The tag title wins over the
     * item's title. Artist, album and year come from the lookup, or are blanked when it is null.
     * The dialog opens scrolled to the top.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Checked before anything changes, so a stale result neither closes the current progress
        // dialog nor overwrites the fields.
        if (item != outer.pendingTrackItem) return;
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
