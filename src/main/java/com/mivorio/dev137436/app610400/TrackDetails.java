/*
 * A plain mutable holder; a tag that was never set stays null.
 */
package com.mivorio.dev137436.app610400;

/**
 * The tags of a track that the track info dialog shows.
 */
final class TrackDetails {
    String artist;
    String album;
    String year;
}
