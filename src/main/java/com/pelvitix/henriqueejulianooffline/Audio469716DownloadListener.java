package com.pelvitix.henriqueejulianooffline;

final class Audio469716DownloadListener implements Downloader.DownloadListener {
	final Audio469716 owner;
	final AudioItem item;
	
	Audio469716DownloadListener(Audio469716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String url, int code) {
		// Only the two Downloader failures record the URL as the last bad one. Other failures
		// leave it unchanged.
		if (code == Downloader.UNREADABLE || code == Downloader.CANNOT_CONNECT) {
			owner.lastBadUrl = url;
		}
	}
}
