/*
 * Gives the content URIs of the YouTube channel and video tables, each built by
 * FeedProvider.tableUri from its table name, so that services, screens and tests all address the
 * same provider paths.
 */
package com.mivorio.dev137436.app610400;

import android.net.Uri;

/**
 * The YouTube channel list's tables in FeedProvider: channels (_id, title, link, last_update) and
 * their videos (_id, channel_id, title, video_id, description, pubdate, thumb, link, last_update).
 */
public final class YouTubeContract {

    private YouTubeContract() {
    }

    public static final class ChannelContract {
        public static final Uri CONTENT_URI = FeedProvider.tableUri("youtube_channels");
    }

    public static final class VideoContract {
        public static final Uri CONTENT_URI = FeedProvider.tableUri("videos");
    }
}
