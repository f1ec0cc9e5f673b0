/*
 * Receives the tag lookup for one Audio469711 item and opens the DIALOG_STREAM_ID dialog with it.
 * Because the request is cleared before the fields are written, the owner no longer treats this
 * item as pending. The scroll reset opens the dialog at the top.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Fills the track info fields for one item from the track-info listener. A null info blanks
 * artist, album and year.
 */
final class Audio469711TrackInfoListener implements TrackInfoListener {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711TrackInfoListener(Audio469711 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the info dialog is shown at the end.
        outer.removeDialog(Audio469711.DIALOG_PROGRESS_ID);
        outer.clearTrackInfoRequest();
        // Example: an empty or null tag title falls back to the item's title.
        outer.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
        if (info != null) {
            // Tag values are copied as they are, so a null album stays null.
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio469711.DIALOG_STREAM_ID);
    }
}
