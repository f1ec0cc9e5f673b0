package com.pelvitix.henriqueejulianooffline;

final class Audio469708$16 implements Downloader.DownloadListener
{
  final Audio469708 this$0;
  final AudioItem item;

  Audio469708$16(Audio469708 activity, AudioItem audioItem)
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
    // Only codes -3 and -1 store the status text, in lastBad7Html; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBad7Html = text;
  }
}
