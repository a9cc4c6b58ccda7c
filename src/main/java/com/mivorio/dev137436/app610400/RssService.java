/*
 * Configures FeedService for RSS with its worker name, the items table and "link" as the column
 * that tells items apart. getColumns chooses which columns a fetch fills.
 */
package com.mivorio.dev137436.app610400;

import android.content.Intent;

/**
 * Fetches an RSS or Atom feed into RssContract's items, one per link. With MEDIA_SUPPORT the
 * items keep their media link (enclosure) and thumbnail too.
 */
public class RssService extends FeedService {

    public RssService() {
        super("RssService", RssContract.ItemsTable.CONTENT_URI, "link");
    }

    @Override
    protected String[] getColumns(final Intent intent) {
        // The extra defaults to false, so callers must ask for the media columns explicitly.
        return intent.getBooleanExtra("MEDIA_SUPPORT", false)
                ? new String[]{"title", "link", "summary", "description", "content", "pubdate", "media_link", "thumb"}
                : new String[]{"title", "link", "summary", "description", "content", "pubdate"};
    }
}
