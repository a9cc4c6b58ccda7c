/*
 * Base screen for a list of videos from one feed; subclasses supply the adapter, the feed URL,
 * cache clearing and a hook run after refreshes. On create and on each resume, refreshFeed makes
 * sure a channel row exists for the URL, checks whether its last_update is stale and, if so,
 * clears that timestamp, listens for FEED_PROCESSED and starts YouTubeService. The two receivers
 * drive the refresh menu item, and a finished response stamps last_update on the channel. Pausing
 * unregisters both receivers and stops the service.
 */
package com.mivorio.dev137436.app610400;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * The feed URL is stored as a channel row and refreshed by YouTubeService. Loader 1 reads that
 * channel's videos into the adapter; a tapped video's page opens in the browser.
 */
public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks, ItemClickListener {
    /**
     * Null or empty turns off both refreshing and the video loader.
     */
    private String feedUrl;
    protected VideoListAdapter adapter;
    /**
     * Stays -1 until refreshFeed finds the channel row; used in the loader's selection and in the
     * update's where clause.
     */
    private long channelId = -1;
    protected RecyclerView.LayoutManager layoutManager;
    int activityIndex = -1;
    private int savedPosition = 0;
    private int savedOffset = 0;
    private int savedFirstVisible = 0;
    private int savedItemCount = 0;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can expand the
     * refresh item later.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    private YouTubeStartReceiver startReceiver;
    /**
     * Non-null exactly while a refresh is awaited; refreshFeed checks it to avoid starting a
     * second one.
     */
    private YouTubeResponseReceiver responseReceiver;

    public YouTubeActivityBase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        // The screen's place in activity_000_classes is resolved only once per instance.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityTitles.getIndex(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = createAdapter();
        if (this.adapter != null) {
            this.recyclerView.setAdapter(this.adapter);
        }
        registerStartReceiver();
        // Runs before initLoader so channelId is already set when onCreateLoader builds its
        // selection.
        refreshFeed(false);
        if (!(feedUrl == null || feedUrl.equals(""))) {
            getSupportLoaderManager().initLoader(1, null, this);
        }
        ActivityTracker.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void registerStartReceiver() {
        // The null check keeps onCreate and onResume, which both call this, from registering a
        // second receiver.
        if (this.startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app610400.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.startReceiver = new YouTubeStartReceiver();
            registerReceiver(this.startReceiver, intentFilter);
        }
    }

    protected abstract VideoListAdapter createAdapter();

    protected abstract String getFeedUrl();

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        public YouTubeResponseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in refreshFeed for FEED_PROCESSED, but also handles FEED_STARTING. A
            // response for this feed with STARTING true only shows progress and keeps listening;
            // otherwise it hides progress, unregisters itself and stamps the channel's last_update
            // with the current time, which the next automatic refreshFeed compares against.
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev137436.app610400.intent.action.FEED_STARTING")) {
                YouTubeActivityBase.this.showRefreshing();
            } else if (url != null && url.equals(YouTubeActivityBase.this.feedUrl)) {
                if (starting) {
                    YouTubeActivityBase.this.showRefreshing();
                    return;
                }
                YouTubeActivityBase.this.hideRefreshing();
                YouTubeActivityBase.this.unregisterResponseReceiver();
                String updateTime = DateParser.now();
                ContentResolver resolver = YouTubeActivityBase.this.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("last_update", updateTime);
                resolver.update(YouTubeContract.ChannelContract.CONTENT_URI, values, "_id=?", new String[]{(YouTubeActivityBase.this.channelId) + ""});
            }
        }
    }

    public final void refreshFeed(boolean manual) {
        // Does nothing while a refresh is already awaited or when there is no feed URL.
        if (this.responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The row id is taken from the Uri the insert returns.
            Uri channelUri = resolver.insert(YouTubeContract.ChannelContract.CONTENT_URI, values);
            boolean shouldRefresh = false;
            String now = DateParser.now();
            Cursor c = resolver.query(channelUri, null, null, null, null);
            // If the row cannot be read, channelId is left as it was and no refresh starts.
            if (c != null && c.moveToFirst()) {
                this.channelId = ContentUris.parseId(channelUri);
                if (!manual) {
                    String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate == null || lastUpdate.equals("")) {
                        shouldRefresh = true;
                    } else {
                        Date lastDate = DateParser.parse(lastUpdate);
                        if (lastDate == null) {
                            shouldRefresh = true;
                        } else {
                            // The feed is refreshed once the last update is more than five minutes old
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastDate);
                            cal.add(Calendar.MINUTE, 5);
                            Date expirationDate = cal.getTime();
                            Date nowDate = DateParser.parse(now);
                            // An unparseable current time counts as expired.
                            int dateDiff = (expirationDate == null || nowDate == null) ? -1 : expirationDate.compareTo(nowDate);
                            if (dateDiff < 0) {
                                shouldRefresh = true;
                            }
                        }
                    }
                } else {
                    shouldRefresh = true;
                }
                c.close();
            }
            if (shouldRefresh) {
                if (!manual) {
                    // Only automatic refreshes clear the subclass's cache; a manual one keeps what
                    // is shown.
                    clearFeedCache();
                }
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app610400.intent.action.FEED_PROCESSED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                // Registered before the service starts so the processed broadcast cannot arrive
                // before anyone listens.
                this.responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(this.responseReceiver, intentFilter);
                ContentValues timestampClear = new ContentValues();
                // The empty timestamp makes the next automatic check refresh again if this one is
                // cut short, for example by onPause stopping the service.
                timestampClear.put("last_update", "");
                resolver.update(YouTubeContract.ChannelContract.CONTENT_URI, timestampClear, "_id=?", new String[]{this.channelId + ""});
                Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", this.channelId);
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(intent);
                return;
            }
            unregisterResponseReceiver();
        }
    }

    protected abstract void clearFeedCache();

    protected final void unregisterResponseReceiver() {
        // The null check makes repeat calls harmless; unregisterReceiver throws for a receiver
        // that is not registered.
        if (this.responseReceiver != null) {
            unregisterReceiver(this.responseReceiver);
            this.responseReceiver = null;
        }
    }

    protected final void showRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            // With the menu present, nothing is left pending.
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    protected final void hideRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Runs on each call, including from onPause, whether or not a refresh was in progress.
        onFeedRefreshed();
        this.refreshPending = false;
    }

    protected abstract void onFeedRefreshed();

    @Override
    protected void onPause() {
        super.onPause();
        if (this.startReceiver != null) {
            unregisterReceiver(this.startReceiver);
            this.startReceiver = null;
        }
        unregisterResponseReceiver();
        // Progress is hidden and the service stopped, so a refresh in flight is abandoned and
        // retried on resume because its timestamp is still empty.
        hideRefreshing();
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String refreshDate = null;
        String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb", "link"};
        String selection = "channel_id = ?";
        // While no channel row has been found this is "-1", which matches no videos.
        String channel = Long.toString(this.channelId);
        String[] selectionArgs = {channel};
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app610400.YouTubeRefreshDates", MODE_PRIVATE);
        if (preferences != null) {
            refreshDate = preferences.getString(channel, null);
        }
        // A refresh date stored under the channel id narrows the list to videos whose last_update
        // is not earlier than it.
        if (refreshDate != null) {
            selection = "channel_id = ?" + " AND last_update >= ?";
            selectionArgs = new String[]{channel, refreshDate};
        }
        return new CursorLoader(this, YouTubeContract.VideoContract.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader 1 feeds the adapter; other ids are ignored.
        switch (loader.getId()) {
            case 1:
                this.adapter.changeCursor(cursor);
                return;
            default:
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        this.adapter.changeCursor(null);
    }

    @Override
    public void onItemClick(View v, ItemViewHolder vh) {
        // NO_POSITION occurs when the holder is being removed or its position is not yet known.
        final int position = vh.getAdapterPosition();
        final Cursor cursor = this.adapter.getCursor();
        // moveToPosition fails for a position outside the cursor, so a stale click opens nothing.
        if (position != RecyclerView.NO_POSITION && cursor.moveToPosition(position)) {
            try {
                BrowserLauncher.openUrl(this, cursor.getString(cursor.getColumnIndexOrThrow("link")));
            } catch (ActivityNotFoundException e) {
                // Shown when no activity can open the link.
                Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu without the refresh item leaves this null, so showRefreshing keeps the request
        // pending.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A manual refresh skips the staleness check but still does nothing while another
                // refresh is awaited.
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        public YouTubeStartReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Start broadcasts for other feed URLs are ignored.
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(YouTubeActivityBase.this.feedUrl)) {
                YouTubeActivityBase.this.showRefreshing();
            }
        }
    }
}
