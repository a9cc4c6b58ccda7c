package com.mivorio.dev137436.app610400;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast22065 podcast;
	
	TrackInfoErrorRunnable(Podcast22065 p) {
		podcast = p;
		return;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast. No track info fields are changed.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
	
}
