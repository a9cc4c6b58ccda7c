/*
 * An immutable value filled by ShoutcastInfoLoader.parse. empty() gives one shared instance whose
 * counts are all zero and whose song title is empty.
 */
package com.mivorio.dev137436.app610400;

/**
 * What a Shoutcast server tells of its stream: whether it is on the air (status non-zero), its
 * listener counts, bitrate (kbps) and the song it plays.
 */
final class ShoutcastInfo {

    /**
     * A zero status reads as off the air, and the empty title keeps getSongTitle from returning
     * null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private and read through getSongTitle, unlike the counts.
     */
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "nothing known".
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
