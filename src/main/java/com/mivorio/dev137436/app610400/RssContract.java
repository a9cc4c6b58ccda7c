/*
 * Names the content URIs of the two RSS tables. FeedProvider.tableUri builds each one from its
 * table name.
 */
package com.mivorio.dev137436.app610400;

import android.net.Uri;

/**
 * The RSS reader's tables in FeedProvider: channels (_id, title, link, last_update) and their
 * items (_id, channel_id, title, link, summary, description, content, media_link, pubdate, _data,
 * thumb, last_update).
 */
public final class RssContract {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private RssContract() {
    }

    public static final class ChannelsTable {
        public static final Uri CONTENT_URI = FeedProvider.tableUri("rss_channels");
    }

    public static final class ItemsTable {
        public static final Uri CONTENT_URI = FeedProvider.tableUri("rss_items");
    }
}
