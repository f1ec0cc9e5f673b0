package com.pelvitix.henriqueejulianooffline;

final class Audio469706$17 implements TrackInfoListener
{
  final Audio469706 this$0;
  final AudioItem item;

  Audio469706$17(Audio469706 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  /**
   * Closes dialog 3, copies the tag title (else the item's title), the item's description and any
   * artist, album and year found, using empty strings when trackInfo is null, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : this.item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The comment field is always cleared, whether or not info was found.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
