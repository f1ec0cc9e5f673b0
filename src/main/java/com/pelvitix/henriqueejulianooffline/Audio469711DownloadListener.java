/*
 * Unlike the Audio469709 listener, this has no pending-item check, so every completion reaches
 * showTrackInfo on Audio469711.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Download listener bound to one item; a completed result is passed back to the outer object
 * together with that item.
 */
final class Audio469711DownloadListener implements Downloader.DownloadListener {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711DownloadListener(Audio469711 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        // Passes on whatever result the Downloader delivers; what an empty or null result means is
        // decided by showTrackInfo.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only the two Downloader failures keep the url in lastBadUrl; other errors are ignored.
        if (code == Downloader.UNREADABLE || code == Downloader.CANNOT_CONNECT)
            outer.lastBadUrl = url;
    }
}
