/*
 * Detail screen that pages through a channel's items, one fragment per cursor row. Each fragment
 * shows the item's title, link, best available body text and a publish date relative to now. The
 * parent class loads the cursor and hands it to the pager adapter; this class supplies the
 * adapter, the pager view and the layout, and picks the options menu from the current page.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

	public final class ClassicPagerAdapter extends CursorPagerAdapter {
		public ClassicPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(Cursor cursor) {
			final String itemTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			final String itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// Falls back from content to description to summary.
			final String content = extractContent(cursor);
			String dateLine = "";
			String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if (pubDateString != null && !pubDateString.equals("")) {
				Date pubDate = DateParser.parse(pubDateString);
				Date nowDate = new Date();
				// A missing or unparsable publish date gives an empty date line.
				dateLine = (pubDate != null) ? DateParser.formatRelative(pubDate, nowDate) : "";
			}

			return RSSContentFragment.newInstance(itemTitle, itemLink, content, dateLine, openLinkInApp);
		}
	}

	@Override
	protected final int getMenuResId() {
		String itemUrl = "";
		int menuResId;

		// Show the refresh button only when links open in the app and the current item has a link
		Cursor c = pagerAdapter.getCursor();
		// Before the cursor is loaded, itemUrl stays empty and the menu without refresh is chosen.
		if (c != null && viewPager != null) {
			// Moves to the page on screen so the link read is that item's.
			c.moveToPosition(viewPager.getCurrentItem());
			itemUrl = c.getString(c.getColumnIndexOrThrow("link"));
		}
		if (!openLinkInApp ||itemUrl.equals("")) {
			menuResId = R.menu.rss_content_options_menu_no_refresh;
		} else {
			menuResId = R.menu.rss_content_options_menu;
		}
		return menuResId;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected final CursorPagerAdapter createPagerAdapter() {
		return new ClassicPagerAdapter(this, getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createPager() {
		return (WebViewPager)findViewById(R.id.pager);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[] {};
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
