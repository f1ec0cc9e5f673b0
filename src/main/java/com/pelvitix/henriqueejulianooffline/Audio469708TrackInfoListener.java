/*
 * Writes one item's tag lookup into Audio469708's trackInfo fields and opens dialog 2. Closing
 * dialog 3 and clearing the request come first, so the owner no longer counts the item as pending
 * when the new dialog is prepared. The scroll reset makes the dialog open at the top.
 */
package com.pelvitix.henriqueejulianooffline;

final class Audio469708TrackInfoListener implements TrackInfoListener
{
  final Audio469708 owner;
  final AudioItem item;

  Audio469708TrackInfoListener(Audio469708 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  /**
   * Closes dialog 3, copies the tag title (else the item's title) and the item's description plus
   * any artist, album and year found, using empty strings when trackInfo is null, then shows
   * dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfoRequest();
    // Example: an empty or null tag title falls back to the item's title.
    owner.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : this.item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, whether or not info was found.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
