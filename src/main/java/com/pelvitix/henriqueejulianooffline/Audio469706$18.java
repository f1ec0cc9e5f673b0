package com.pelvitix.henriqueejulianooffline;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio469706$18 implements Runnable
{
  final Audio469706 this$0;
  final AudioItem item;

  Audio469706$18(Audio469706 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
