/*
 * Configures the shared FeedService for a channel's videos: the constructor passes the worker
 * name, the videos table and the video_id column, and getColumns names the columns filled from
 * each entry for any intent.
 */
package com.mivorio.dev137436.app610400;

import android.content.Intent;

/**
 * Fetches a channel's Atom feed into YouTubeContract's videos, one per video id, with their
 * thumbnails and the links of their pages.
 */
public class YouTubeService extends FeedService {

    public YouTubeService() {
        super("YouTubeService", YouTubeContract.VideoContract.CONTENT_URI, "video_id");
    }

    @Override
    protected String[] getColumns(final Intent intent) {
        return new String[]{"title", "video_id", "description", "pubdate", "thumb", "link"};
    }
}
