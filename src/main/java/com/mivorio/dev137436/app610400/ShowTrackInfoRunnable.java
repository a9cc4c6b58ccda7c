/*
 * Fills the podcast's track-info fields for an item that has only a title and a description,
 * leaving artist, album, year and shoutcast empty. It closes the loading dialog and resets state
 * and scroll first, then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev137436.app610400;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast22065 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast22065 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast22065.DIALOG_GETTING_TRACK_INFO);
		Podcast22065.resetTrackInfoState(podcast);
		Podcast22065.resetTrackInfoScroll(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Any track-info dialog already open is removed so the next showDialog builds one from the
		// new fields.
		Podcast22065.removeTrackInfoDialog(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast22065.DIALOG_TRACK_INFO);
	}
	
}
