/*
 * Configures RSSActivityBase for one RSS feed through its hooks: the layout, the feed URL, the
 * adapter, the detail screen and the parent screens. The base class does the fetching and display
 * and calls these hooks. The two empty hooks have nothing to do here.
 */
package com.mivorio.dev137436.app610400;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The app's news feed (R.string.Rss83149_feed_url, see FeedService.getFeedUrl): its items open
 * in RSSClassicContentActivity.
 */
public class Rss83149 extends RSSActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item screen shows this list's title.
        feedListIndex = ActivityTitles.getIndex(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The base class finds the refresh item among these.
        getMenuInflater().inflate(R.menu.feed_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getFeedUrl() {
        // The feed is named by a string resource and resolved through FeedService, not used as
        // written.
        return FeedService.getFeedUrl(this, R.string.Rss83149_feed_url);
    }

    @Override
    protected ItemOpenAction getOpenMode() {
        // Items open as RSS content in the activity that getDetailActivityClass names.
        return ItemOpenAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected boolean isMediaSupportEnabled() {
        return false;
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        return new ArticleListAdapter(this, this);
    }

    @Override
    protected String getFeedType() {
        return "RSS";
    }

    @Override
    protected String getFeedTitle() {
        // The activity's own label becomes the feed title.
        return getTitle().toString();
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings back the list already on the back stack and drops
     * the screens above it, instead of starting a second list.
     */
    @Override
    protected Intent getUpIntent() {
        // Back to this list, with the extras that chose its feed.
        return new Intent(this, Rss83149.class).putExtras(getIntent())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void prepareFeedFetch() {
        // Nothing is kept beside the items that a fetch replaces.
    }

    @Override
    protected void onRefreshFinished() {
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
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
}
