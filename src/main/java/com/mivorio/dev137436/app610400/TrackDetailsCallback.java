/*
 * Has a single method, so callers can pass a lambda or an anonymous class.
 */
package com.mivorio.dev137436.app610400;

/**
 * Told of the details of a track once they are read; null when there are none.
 */
interface TrackDetailsCallback {
    void onLoaded(TrackDetails result);
}
