/*
 * Used when there is no tag data. It does the same teardown as the listener and blanks artist,
 * album, year and the server text, so nothing from an earlier item is left in dialog 2.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio469706TrackInfoRunnable implements Runnable
{
  final Audio469706 owner;
  final AudioItem item;

  Audio469706TrackInfoRunnable(Audio469706 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfoRequest();
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
