package com.pelvitix.henriqueejulianooffline;

final class Audio469709$17 implements TrackInfoListener {
    final Audio469709 outer; final AudioItem item;

    Audio469709$17(final Audio469709 audio469709, final AudioItem audioItem) {
        this.outer = audio469709;
        this.item = audioItem;
    }

    /**
     * Artist, album and year come from the lookup, or are blanked when it is null. The views are
     * refreshed before showDialog(2), so the dialog opens with the current values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio469709.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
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
        Audio469709.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio469709.startRefreshAnimationFor(outer);
        outer.showDialog(2);
    }
}
