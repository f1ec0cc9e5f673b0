package com.pelvitix.henriqueejulianooffline;

/**
 * Handles download callbacks for one item. A completed download is passed to showTrackInfo along
 * with that item, while it is still the pending one.
 */
final class Audio469709$16 implements Downloader.DownloadListener {
    final Audio469709 outer; final AudioItem item;

    Audio469709$16(final Audio469709 audio469709, final AudioItem audioItem) {
        this.outer = audio469709;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(final DownloadResult downloadResult) {
        if (item == outer.pendingTrackItem) outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onStatus(final String lastBadHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes change nothing.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
