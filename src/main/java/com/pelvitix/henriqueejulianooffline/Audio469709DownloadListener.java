/*
 * Connects a Downloader to Audio469709 for a single item, with outer and item fixed at
 * construction.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Handles download callbacks for one item. A completed download is passed to showTrackInfo along
 * with that item, while it is still the pending one.
 */
final class Audio469709DownloadListener implements Downloader.DownloadListener {
    final Audio469709 outer; final AudioItem item;

    Audio469709DownloadListener(final Audio469709 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onComplete(final DownloadResult downloadResult) {
        // This is an identity check. Another AudioItem object with equal fields does not pass, and
        // once pendingTrackItem is null every late result is dropped.
        if (item == outer.pendingTrackItem) outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onStatus(final String url, final int errorCode) {
        // Only the two Downloader failures keep the url. Other codes change nothing.
        if (errorCode == Downloader.UNREADABLE || errorCode == Downloader.CANNOT_CONNECT) {
            outer.lastBadUrl = url;
        }
    }
}
