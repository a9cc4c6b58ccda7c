/*
 * A callback that fills the podcast's track-info fields from the item's title and description and,
 * when present, the artist, album and year of the loaded TrackDetails, then shows a fresh
 * track-info dialog.
 */
package com.mivorio.dev137436.app610400;

final class TrackDetailsLoadListener implements TrackDetailsCallback {

	final Podcast22065 podcast;
	final AudioItem item;
	
	TrackDetailsLoadListener(Podcast22065 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackDetails result) {
		// The getting-track-info dialog is removed and the state reset before filling, so fields
		// from an earlier track cannot linger.
		podcast.removeDialog(Podcast22065.DIALOG_GETTING_TRACK_INFO);
		Podcast22065.resetTrackInfoState(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result gives empty strings rather than nulls, so the dialog shows blank artist,
		// album and year.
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
		Podcast22065.removeTrackInfoDialog(podcast);
		podcast.showingTrackInfo = true;
    	// Scroll is reset after the old dialog is removed and before the new one is shown.
    	Podcast22065.resetTrackInfoScroll(podcast);
		podcast.showDialog(Podcast22065.DIALOG_TRACK_INFO);
	}

}
