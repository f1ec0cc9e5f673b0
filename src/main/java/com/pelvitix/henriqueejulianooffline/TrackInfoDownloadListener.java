package com.pelvitix.henriqueejulianooffline;

/**
 * Passes download results for one item to its owner.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	
	final AudioItem item; final Audio469713 owner;
	
	TrackInfoDownloadListener(Audio469713 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onStatus(String url, int errorCode) {
		// Only the two Downloader failures are stored in lastBadUrl. All other codes are ignored.
		if (errorCode == Downloader.UNREADABLE
			|| errorCode == Downloader.CANNOT_CONNECT)
			owner.lastBadUrl = url;
	}
	
}
