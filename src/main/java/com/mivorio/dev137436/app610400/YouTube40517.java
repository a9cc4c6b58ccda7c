/*
 * Configures YouTubeActivityBase for one channel feed through its hooks: the layout, the feed URL
 * from a string resource, a VideoListAdapter and the parent screens. The base class fetches and
 * lists the videos.
 */
package com.mivorio.dev137436.app610400;

import android.view.Menu;

/**
 * The app's YouTube channel (R.string.YouTube40517_feed_url, see FeedService.getFeedUrl): its
 * latest videos.
 */
public class YouTube40517 extends YouTubeActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list_main);
    }

    @Override
    protected String getFeedUrl() {
        return FeedService.getFeedUrl(this, R.string.YouTube40517_feed_url);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The base class finds the refresh item among these.
        getMenuInflater().inflate(R.menu.feed_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected VideoListAdapter createAdapter() {
        // This activity is passed as the adapter's ItemClickListener, so row taps reach it.
        return new VideoListAdapter(this);
    }

    @Override
    protected void clearFeedCache() {
        // Nothing is kept beside the videos that a fetch replaces.
    }

    @Override
    protected void onFeedRefreshed() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The first listed screen, the start, is the parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics receive the activity label as the title and "YouTube" as the type.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }
}
