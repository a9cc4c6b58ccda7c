/*
 * The two ways a remote episode can reach the player.
 */
package com.mivorio.dev137436.app610400;

/**
 * How a remote episode is played: streamed from its URL, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
