/*
 * Holds one playlist's settings and items as plain package fields that the playlist, its expander
 * and its loader read and set directly. copyFrom moves a whole set of these values from one holder
 * to another.
 */
package com.mivorio.dev137436.app610400;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a playlist shares with the expander that builds it and the loader that reads and
 * writes it.
 */
abstract class PlaylistInfo {
    /** Also the playlist's path, e.g. "Podcast22065/podcast_playlist_…". */
    String id;
    String title;
    String headerText;
    String sourceUrl;
    AudioItem.TrackType trackType;
    /**
     * New playlists start in manual order, playing in sequence with repeat off, until copyFrom or
     * a loader sets these.
     */
    Playlist.OrderType orderType = Playlist.OrderType.MANUAL;
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    String detailActivityClassName;
    /** Where assets of the playlist lie. */
    String folder;
    /** When the items were built, in milliseconds. */
    long createdAt;
    List<AudioItem> items;

    final void copyFrom(PlaylistInfo other) {
        id = other.id;
        title = other.title;
        headerText = other.headerText;
        sourceUrl = other.sourceUrl;
        trackType = other.trackType;
        orderType = other.orderType;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        detailActivityClassName = other.detailActivityClassName;
        folder = other.folder;
        createdAt = other.createdAt;
        // The list is new, so adding or removing items on one side leaves the other unchanged,
        // though both share the same AudioItem objects. A null source list becomes an empty one,
        // so items is never null after a copy.
        items = other.items != null ? new ArrayList<AudioItem>(other.items) : new ArrayList<AudioItem>();
    }
}
