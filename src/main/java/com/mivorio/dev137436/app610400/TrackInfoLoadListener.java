package com.mivorio.dev137436.app610400;

final class TrackInfoLoadListener implements RemoteTrackInfoLoader.TrackInfoCallback {
	
	final Podcast22065 podcast;
	final AudioItem item;
	
	TrackInfoLoadListener(Podcast22065 p, AudioItem i) {
		podcast = p;
		item = i;
		return;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		podcast.showTrackInfo(item, result);
		return;
	}

	@Override
	public final void onError(String text, int code) {
		// Only codes -3 and -1 keep the error text in lastBadHtml. Every error is otherwise silent
		// here, with no dialog or toast.
		switch(code) {
			case -3:
			case -1:
				podcast.lastBadHtml = text;
				break;
			default:
				break;
		}
		return;
	}
	
}
