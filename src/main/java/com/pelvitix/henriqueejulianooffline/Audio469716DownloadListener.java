package com.pelvitix.henriqueejulianooffline;

final class Audio469716DownloadListener implements Downloader.DownloadListener {
	final com.pelvitix.henriqueejulianooffline.Audio469716 owner;
	final AudioItem item;
	
	Audio469716DownloadListener(com.pelvitix.henriqueejulianooffline.Audio469716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String url, int fileSize) {
		// Only failure sizes -3 and -1 record the URL as the last bad one. Other failures leave it
		// unchanged.
		if (fileSize == -3 || fileSize == -1) {
			owner.lastBadUrl = url;
		}
	}
}
