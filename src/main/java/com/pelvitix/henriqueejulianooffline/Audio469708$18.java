package com.pelvitix.henriqueejulianooffline;

/**
 * Shows dialog 2 with only the item's title and path. Unlike the listener, access$5500 runs here
 * before the fields are set.
 */
final class Audio469708$18 implements Runnable
{
  final Audio469708 this$0;
  final AudioItem item;

  Audio469708$18(Audio469708 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio469708.access$5300(this.this$0);
    Audio469708.access$5500(this.this$0);
    this.this$0.trackTitle = this.item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.item.path;
    Audio469708.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
