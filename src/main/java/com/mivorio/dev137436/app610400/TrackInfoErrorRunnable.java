package com.mivorio.dev137436.app610400;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast22065 podcast;
	
	TrackInfoErrorRunnable(Podcast22065 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dismisses the getting-track-info dialog and shows a long toast. No track info fields are changed.
		podcast.removeDialog(Podcast22065.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
