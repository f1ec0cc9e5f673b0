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
	public final void onStatus(String error, int errorCode) {
		// Only error codes -3 and -1 are stored in lastError. All other codes are ignored.
		if (errorCode == -3
			|| errorCode == -1)
			owner.lastError = error;
	}
	
}
