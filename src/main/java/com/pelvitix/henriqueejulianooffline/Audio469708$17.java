package com.pelvitix.henriqueejulianooffline;

final class Audio469708$17 implements TrackInfoListener
{
  final Audio469708 this$0;
  final AudioItem item;

  Audio469708$17(Audio469708 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  /**
   * Closes dialog 3, copies the item's title and path plus any artist, album and year found, using
   * empty strings when trackInfo is null, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio469708.access$5300(this.this$0);
    this.this$0.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // The comment field is always cleared, whether or not info was found.
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.item.path;
    Audio469708.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    Audio469708.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
