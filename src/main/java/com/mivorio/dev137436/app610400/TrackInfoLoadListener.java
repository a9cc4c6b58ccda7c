package com.mivorio.dev137436.app610400;

final class TrackInfoLoadListener implements RemoteTrackInfoLoader.TrackInfoCallback {
	
	final Podcast22065 podcast;
	final AudioItem item;
	
	TrackInfoLoadListener(Podcast22065 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastFailedInfoUrl. Every error is otherwise silent
		// here, with no dialog or toast.
		switch(code) {
			case -3:
			case -1:
				podcast.lastFailedInfoUrl = url;
				break;
			default:
				break;
		}
	}
	
}
