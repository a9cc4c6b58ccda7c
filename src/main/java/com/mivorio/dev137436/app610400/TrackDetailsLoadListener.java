package com.mivorio.dev137436.app610400;

final class TrackDetailsLoadListener implements TrackDetailsCallback {

	final Podcast22065 podcast;
	final AudioItem item;
	
	TrackDetailsLoadListener(Podcast22065 p, AudioItem i) {
		podcast = p;
		item = i;
		return;
	}

	@Override
	public final void onLoaded(TrackDetails result) {
		// Dialog 3 is removed and the state reset before filling, so fields from an earlier track
		// cannot linger.
		podcast.removeDialog(3);
		Podcast22065.resetTrackInfoState(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, never null. Shoutcast text is always
		// cleared.
		if (null != result) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast22065.updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
    	// The dialog is prepared after the views are updated and before it is shown.
    	Podcast22065.prepareTrackInfoDialog(podcast);
		podcast.showDialog(2);
		return;
	}

}
