/*
 * Base detail screen that shows a channel's items in a swipeable pager; the feed list opens it
 * with extras naming the channel, start position, title and options. onCreate reads those extras,
 * builds the pager from subclass hooks and starts a cursor loader whose rows go to the pager
 * adapter. Each finished load moves the pager to the start position. The options menu adds a share
 * action that sends the current page's title and link as plain text. The home button launches the
 * up intent when one was passed.
 */
package com.mivorio.dev137436.app610400;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
	protected ViewPager viewPager;
	protected CursorPagerAdapter pagerAdapter;
	private boolean suppressAdmob;
	private boolean suppressAds;
	/**
	 * When true, the loader shows only items updated since the channel's last recorded refresh
	 * date.
	 */
	private boolean onlyShowFeedItems = false;
	String feedTitle = "";
	boolean openLinkInApp = false;
	int currentFeedIndex = -1;
	private long channelId = 0;
	private int startPosition = -1;
	private Intent upIntent;

	/**
	 * Returns the first non-empty value of content, description and summary; when all are null or
	 * empty it returns an empty string, never null.
	 */
	protected static String extractContent(Cursor cursor) {
		String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if (content == null || content.equals("")) {
			content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		}
		if (content == null || content.equals("")) {
			content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (content == null) {
				content = "";
			}
		}
		return content;
	}

	protected abstract int getMenuResId();
	protected abstract CursorPagerAdapter createPagerAdapter();
	protected abstract ViewPager createPager();

	@Override
	protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	public void onClick(View v) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// POSITION defaults to 0 when extras are present; without extras startPosition stays
			// -1.
			startPosition = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		// A missing title becomes empty, so the toolbar and analytics never get null.
		if (feedTitle == null) {
			feedTitle = "";
		}
		setToolbarTitle(feedTitle);

		viewPager = createPager();
		// Keeps two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		pagerAdapter = createPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Id 1 is the only loader id that onLoadFinished handles.
		getSupportLoaderManager().initLoader(1, null, this);

		if (!suppressAds) {
			ActivityTracker.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdManager.AdLayoutMode.NONE, suppressAdmob);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String whereClause = "channel_id = ?";

		String channelIdStr = Long.toString(channelId);
		String[] whereValues = new String[] {channelIdStr};

		// The date comes from a private preferences file keyed by the channel id as a string; when
		// no date is stored, the plain channel filter is used.
		if (onlyShowFeedItems) {
			String lastRefreshDate = null;
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app610400.RssRefreshDates", MODE_PRIVATE);
			if (prefs != null) {
				lastRefreshDate = prefs.getString(channelIdStr, null);
			}
			if (lastRefreshDate != null) {
				whereClause = "channel_id = ?" + " AND last_update >= ?";
				whereValues = new String[] {channelIdStr, lastRefreshDate};
			}
		}

		Loader<Cursor> loader = new CursorLoader(
				this,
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
				whereClause,
				whereValues, null);

		return loader;
	}

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
				if (pagerAdapter != null) {
					pagerAdapter.changeCursor(data);
				}
				if (viewPager != null) {
					// Runs after every delivered cursor, so each reload returns the pager to the
					// tapped page without animation.
					viewPager.setCurrentItem(startPosition, false);
				}
				break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the pager adapter's cursor when the loader resets its data.
        pagerAdapter.changeCursor(null);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The subclass chooses the menu resource, then a share item is added in code and always
		// shown in the bar.
		inflater.inflate(getMenuResId(), menu);
		MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				if (upIntent != null) {
					IntentLauncher.launch(this, upIntent);
					result = true;
					break;
				}
				// Without an up intent, fall through to sharing

			case R.id.share:
				// The share text is the title, then ": " if the title is non-empty, then the link;
				// nothing is sent when there is no cursor or it is empty.
				int feedItemPosition = viewPager.getCurrentItem();
				Intent intent = null;
				Cursor c = pagerAdapter.getCursor();
				if (feedItemPosition >= 0 && c != null && c.getCount() > 0) {
					c.moveToPosition(feedItemPosition);
					String title = c.getString(c.getColumnIndexOrThrow("title"));
					String link = c.getString(c.getColumnIndexOrThrow("link"));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					title = title.equals("") ? title : title + ": ";
					String text = title + link;
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				if (intent != null) {
					// Starts the send intent directly, without a chooser.
					startActivity(intent);
				}
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public final void onPageSelected(int position) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}
}
