package com.pelvitix.henriqueejulianooffline;

final class Audio469706$16 implements Downloader.DownloadListener
{
  final Audio469706 this$0;
  final AudioItem item;

  Audio469706$16(Audio469706 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void onComplete(DownloadResult result)
  {
    this.this$0.showTrackInfoDialog(this.item, result);
  }

  @Override
  public final void onStatus(String text, int code)
  {
    // Only codes -3 and -1 store the status text, in lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = text;
  }
}
