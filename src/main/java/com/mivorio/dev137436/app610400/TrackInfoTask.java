/*
 * Subclasses do their work in doInBackground. They may override onPostExecute but must call super,
 * or the callback never runs. The result is always a ShoutcastInfo, whatever the parameter type P.
 */
package com.mivorio.dev137436.app610400;

import android.os.AsyncTask;

/**
 * Loads what can be told of a track off the main thread and hands it to the callback on the main
 * thread. The info is null or ShoutcastInfo.empty() when there is nothing beyond the item itself.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    interface Callback {
        void onTrackInfoLoaded(ShoutcastInfo info);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
