package com.pelvitix.henriqueejulianooffline;

/**
 * Download listener bound to one item; a completed result is passed back to the outer object
 * together with that item.
 */
final class Audio469711$16 implements Downloader.DownloadListener {
    final Audio469711 outer;
    final AudioItem item;

    Audio469711$16(Audio469711 audio469711, AudioItem audioitem) {
        outer = audio469711;
        item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
