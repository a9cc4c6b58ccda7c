/*
 * Base screen for one feed's item list, where subclasses supply the feed URL, adapter and open
 * mode, and this class keeps the list, the database and a background refresh in step. On create
 * and on each resume, fetchFeed makes sure a channel row exists for the URL and decides whether a
 * refresh is due. If one is due, it registers a completion receiver and starts RssService; while
 * that receiver is non-null a refresh counts as in flight. Service broadcasts drive the refresh
 * icon and, on completion, stamp last_update. A cursor loader feeds the channel's items to the
 * adapter, and row taps or shares open a detail screen, a browser or a share sheet.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>, ArticleListAdapter.ItemClickListener, ArticleListAdapter.ItemShareListener {
	/**
	 * Returned by the subclass from getOpenMode; onItemClick builds a detail intent for the two
	 * in-app modes and hands the link to the browser for the third.
	 */
	public enum ItemOpenAction {SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER};

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	protected ArticleListAdapter adapter;
	/**
	 * Non-null only while a fetch started by fetchFeed awaits completion; fetchFeed does nothing
	 * while it is set, so at most one refresh is started at a time.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh that began before the options menu existed, so onCreateOptionsMenu can
	 * show it once the item is available.
	 */
	private boolean refreshPending;
	int feedListIndex = -1;
	/**
	 * Set by fetchFeed from the id of the inserted channel URI and -1 until then; used in the item
	 * query, the detail intent extras and the last_update writes.
	 */
	private long channelId = -1;
	private String feedUrl;
	private int spareCounterA = 0;
	private int spareCounterB = 0;
	private int spareCounterC = 0;
	private int spareCounterD = 0;

	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pull in parameters
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// A FEED_STARTING action shows the refresh icon whatever URL it carries; any other
			// broadcast is only acted on when its URL matches this screen's feed.
			if (intent.getAction().equals("com.mivorio.dev137436.app610400.intent.action.FEED_STARTING")) {
				startRefreshing();
			} else if (url != null && url.equals(feedUrl)) {
				if (starting) {
					// Flag that this update has started
					startRefreshing();
				} else {
					// Stop the refresh icon
					finishRefreshing();
					// Dropping the receiver ends the in-flight state, so the next fetchFeed call
					// can run again.
					unregisterResponseReceiver();

					// Handle refresh completion
					String lastUpdateDate = DateParser.now();
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", lastUpdateDate);
					cr.update(RssContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
				}
			}
		}
	}

	/**
	 * Registered while the screen is active, so start broadcasts for this feed show the icon even
	 * when the fetch was not started here.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(feedUrl)) {
				startRefreshing();
			}
		}
	}

	protected abstract String getFeedUrl();
	protected abstract ItemOpenAction getOpenMode();
	protected abstract boolean isMediaSupportEnabled();
	protected abstract ArticleListAdapter createAdapter();
	protected abstract String getFeedType();
	protected abstract String getFeedTitle();
	protected abstract Intent getUpIntent();
	protected abstract void prepareFeedFetch();
	protected abstract void onRefreshFinished();
	protected abstract Class<?> getDetailActivityClass();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getFeedType();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getFeedTitle();
	}

	@Override
	protected void onToolbarColorsReady(int primaryColor, int secondaryColor) {
		if (adapter != null) {
			adapter.setToolbarColor(primaryColor);
		}
	}

	private void registerStartReceiver() {
		// The null check stops a second receiver from being registered, since both onCreate and
		// onResume call this.
		if (startReceiver == null) {
			IntentFilter statusIntentFilter =
					new IntentFilter("com.mivorio.dev137436.app610400.intent.action.FEED_STARTING");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, statusIntentFilter);
		}
	}

	@Override
	public final void onItemClick(Cursor cursor, int position) {
		Intent intent = null;
		// Negative positions are ignored.
		if (position >= 0) {
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			switch (getOpenMode()) {
				case SHOW_RSS_CONTENT:
					intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// RSSContentActivity.onCreate reads these extras back; POSITION and CHANNELID
					// let it reload the same rows and open on the tapped one.
					intent.putExtra("OPEN_LINK_IN_APP", false);
					intent.putExtra("POSITION", position);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityTitles.getTitle(this, feedListIndex));
					intent.putExtra("SUPPRESS_ADMOB", false);
					intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("UP_INTENT", getUpIntent());
					intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
					intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83149);
					break;

				// No intent is built in this case, so the launch below is skipped; a missing
				// browser shows a short error toast instead.
				case OPEN_LINK_IN_BROWSER:
					try {
						BrowserLauncher.openUrl(RSSActivityBase.this, link);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(RSSActivityBase.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;

				case OPEN_LINK_IN_APP:
					intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Same extras as the content case, except that the detail screen is told to
					// open the link inside the app.
					intent.putExtra("OPEN_LINK_IN_APP", true);
					intent.putExtra("POSITION", position);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityTitles.getTitle(this, feedListIndex));
					intent.putExtra("SUPPRESS_ADMOB", false);
					intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("UP_INTENT", getUpIntent());
					intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
					intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83149);
					break;
			}
			// A missing target activity is ignored without feedback.
			if (intent != null) {
				try {
					IntentLauncher.launch(this, intent);
				} catch (ActivityNotFoundException e) {}
			}
		}
	}

	@Override
	public final void onItemShare(Cursor cursor, int position) {
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// An empty title adds no prefix; a title of News gives the text "News: " followed by
			// the link.
			String subject = title.equals("") ? title : title + ": ";
			intent.putExtra(Intent.EXTRA_TEXT, subject + link);
			// The chooser lets the user pick the sharing app each time.
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// createAdapter may return null, in which case the list is left without an adapter.
		adapter = createAdapter();
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}

		// Colours are taken from the theme now when automatic background colour is off or theme
		// colours are in use; otherwise they arrive later through onToolbarColorsReady.
		if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
			onToolbarColorsFromTheme();
		}

		feedUrl = getFeedUrl();

		// fetchFeed runs before initLoader so that channelId is already set when onCreateLoader
		// builds its query.
		registerStartReceiver();
		fetchFeed(false);

		// Without a feed URL no channel row is created, so no loader is started.
		if (feedUrl != null && !feedUrl.equals("")) {
			getSupportLoaderManager().initLoader(1, null, this);
		}

		ActivityTracker.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Selects this channel's item columns with no sort order, using the channelId that
		// fetchFeed resolved.
		Loader<Cursor> loader = new CursorLoader(
				RSSActivityBase.this,
				RssContract.ItemsTable.CONTENT_URI,
				new String[] {
						"_id",
						"title",
						"summary",
						"description",
						"content",
						"link",
						"media_link",
						"pubdate",
						"_data",
						"thumb",
				},
				"channel_id = ?",
				new String[] {
						Long.toString(channelId)
				}, null);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			// Only loader id 1 is used; it is started in onCreate.
			case 1:
				adapter.changeCursor(data);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor when the loader resets its data.
		adapter.changeCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshPending) {
			// Apply a refresh that started before the menu existed
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// A manual refresh forces a fetch even inside the five-minute window, unless a
				// fetch is already in flight.
				fetchFeed(true);
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Both receivers are dropped and the service is stopped on pause; onResume rebuilds the
		// refresh state through registerStartReceiver and fetchFeed.
		if (startReceiver != null) {
		  unregisterReceiver(startReceiver);
		  startReceiver = null;
		}

		if (responseReceiver != null) {
		  unregisterResponseReceiver();
		}

		// Collapses the icon and calls onRefreshFinished even when no refresh was running.
		this.finishRefreshing();

		// Close the subordinate service
		Intent intent = new Intent(this, RssService.class);
		stopService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		// Checks the five-minute window again each time the screen comes back.
		fetchFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Ensures a channel row exists, resolves channelId, and starts RssService when forceReload is
	 * set, when no last update is stored, or when five minutes have passed since it.
	 */
	public final void fetchFeed(boolean forceReload) {
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			// Does the feed exist in our database yet?
			ContentResolver cr = getContentResolver();

			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The returned URI is queried below and its id becomes channelId.
			Uri newUri = cr.insert(RssContract.ChannelsTable.CONTENT_URI, values);

			// Get the date
			String nowStr = DateParser.now();

			// Find the last update date for the channel
			boolean doFetch = false;
			// If the query returns null or no row, doFetch stays false and channelId keeps its
			// earlier value.
			Cursor c = cr.query( newUri, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				channelId = ContentUris.parseId(newUri);
				doFetch = forceReload;        // If we're asking for a refresh we must obey
				if (!doFetch) {
					// do the feed update?
					String lastupdate = c.getString(c.getColumnIndexOrThrow("last_update"));
					// A missing or empty last_update, such as the one left by a refresh that
					// started but never finished, means the feed is fetched now.
					if (lastupdate == null || lastupdate.equals("")) {
						// Not done before
						doFetch = true;
					} else {
						// Get the last updated date and add the refresh period
						Date lastUpdateDate = DateParser.parse(lastupdate);
						if (lastUpdateDate != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(lastUpdateDate);
							// Example: a last update of 10:00 gives a next update of 10:05. At
							// 10:03 compareTo is positive and nothing is fetched; at 10:06 it is
							// negative and a fetch starts. If either date fails to parse, result
							// stays -1 and a fetch happens.
							cal.add(Calendar.MINUTE, 5);

							Date nextUpdateDate = cal.getTime();
							Date nowDate = DateParser.parse(nowStr);
							int result = -1;
							if (nextUpdateDate != null && nowDate != null) {
								result = nextUpdateDate.compareTo(nowDate);
							}

							// Time for next refresh
							doFetch = (result < 0);
						} else {
							// An unparsable stored date also triggers a fetch.
							doFetch = true;
						}
					}
				}
				c.close();
			}

			if (doFetch) {
				// prepareFeedFetch runs only for automatic fetches, not for the refresh button.
				if (!forceReload) {
					prepareFeedFetch();
				}

				// Configure for broadcast of update completion
				IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app610400.intent.action.FEED_PROCESSED");
				statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				// The receiver is registered before the service starts, so the completion
				// broadcast cannot arrive before anyone is listening.
				responseReceiver = new RSSResponseReceiver();
				registerReceiver(responseReceiver, statusIntentFilter);

				// Flush the feed refresh timer to force a refresh
				ContentValues timestampClear = new ContentValues();
				// Clearing last_update means that if this refresh never completes, the next
				// fetchFeed call finds no date and fetches again.
				timestampClear.put("last_update", "");
				cr.update(RssContract.ChannelsTable.CONTENT_URI, timestampClear, "_id=?", new String[]{"" + channelId});

				// Start the update service
				Intent intent = new Intent(this, RssService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(intent);

			} else {
				unregisterResponseReceiver();
			}
		}
	}

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Expands the refresh item's action view as a busy indicator, or defers that until the menu
	 * exists.
	 */
	protected final void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	protected final void finishRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The subclass hook runs on every finish, including every pause.
		onRefreshFinished();
		refreshPending = false;
	}

}
