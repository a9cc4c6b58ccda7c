/*
 * Supplies track info for remote episode files without any network call. Its nested
 * TrackInfoCallback is the listener type that ShoutcastInfoLoader reports to.
 */
package com.mivorio.dev137436.app610400;

/**
 * Track info of a remote episode file. Such a file has no server status to ask for, so the info is
 * ShoutcastInfo.empty() and the dialog shows the episode's own title and description.
 */
final class RemoteTrackInfoLoader extends TrackInfoTask<String> {

    /**
     * Told of the info a server gave, or of an error: the URL asked for and a code (negative).
     */
    interface TrackInfoCallback {
        void onLoaded(ShoutcastInfo result);

        void onError(String url, int code);
    }

    RemoteTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // The URLs are ignored, so the callback always gets the one shared empty instance.
        return ShoutcastInfo.empty();
    }
}
