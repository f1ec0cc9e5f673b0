/*
 * Forwards Downloader callbacks for one item to its Audio469706 owner. Every completion goes to
 * showTrackInfoDialog with the item the listener was built for, whatever item is current by then.
 */
package com.pelvitix.henriqueejulianooffline;

final class Audio469706DownloadListener implements Downloader.DownloadListener
{
  final Audio469706 owner;
  final AudioItem item;

  Audio469706DownloadListener(Audio469706 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onComplete(DownloadResult result)
  {
    owner.showTrackInfoDialog(this.item, result);
  }

  @Override
  public final void onStatus(String url, int code)
  {
    // Only the two Downloader failures store the url, in lastBadUrl; other codes are ignored.
    if ((code == Downloader.UNREADABLE) || (code == Downloader.CANNOT_CONNECT))
      owner.lastBadUrl = url;
  }
}
