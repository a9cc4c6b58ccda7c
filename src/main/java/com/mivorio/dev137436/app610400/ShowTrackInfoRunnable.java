package com.mivorio.dev137436.app610400;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast22065 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast22065 p, AudioItem i) {
		podcast = p;
		item = i;
		return;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast22065.resetTrackInfoState(podcast);
		// Unlike the details listener, this prepares the dialog before the fields are set. Only
		// title and description come from the item, and the rest are empty.
		Podcast22065.prepareTrackInfoDialog(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast22065.updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		return;
	}
	
}
