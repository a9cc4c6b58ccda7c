/*
 * Runs the RSS and YouTube list screens against a local HTTP server whose response the test sets
 * per step, then checks the rows, refresh and open behaviour, and the provider tables. Each screen
 * starts a FeedService subclass; runStartedService runs that fetch on the test thread, and waitFor
 * then waits for the loaders that fill the lists on their own threads. The server counts its hits,
 * so the tests can check when a refresh reaches the network and when the five-minute wait holds
 * one back.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the server's own threads read it while the test thread changes it between
     * steps.
     */
    private volatile String feed;
    private int hits;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            final byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // An empty feed is answered with 404 and no body (length -1); any other feed returns
            // 200 with its bytes.
            exchange.sendResponseHeaders(feed.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static final String FEED_URL = "com.mivorio.dev137436.app610400.extra.FEED_URL";

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent screenIntent(Class<?> screen) {
        return new Intent(app, screen).putExtra(FEED_URL, url("/feed"));
    }

    /** Runs the feed service that the screen started, and waits for its broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        final Intent intent = shadowOf(app).getNextStartedService();
        // The concrete service class comes from the started intent, so the same helper runs Rss
        // and YouTube fetches alike.
        Robolectric.buildService((Class<FeedService>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loaders read on their own threads: the main looper runs until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 300 times, sleeping 10 ms and advancing the looper 10 ms each time, about
        // three seconds in all, before the final assertion fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String rss(String... items) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>");
        for (String n : items) {
            // Each item has a title, link, description, encoded content and publication date, all
            // derived from its tag, so rows and pages can be matched to item n.
            xml.append("<item><title>Title ").append(n).append("</title><link>http://x/").append(n)
                    .append("</link><description>About ").append(n).append("</description><content:encoded><![CDATA[<p>Body ")
                    .append(n).append("</p>]]></content:encoded><pubDate>Mon, 06 Jan 2025 10:00:00 GMT</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private static String atom(String... videos) {
        final StringBuilder xml = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
        for (String id : videos) {
            // Each entry carries a video id, title, alternate link, publication time and thumbnail
            // URL built from its id, so the stored columns can be checked against it.
            xml.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><link rel=\"alternate\" href=\"http://y/").append(id).append("\"/><published>2025-01-06T10:00:00+00:00</published>")
                    .append("<media:group><media:thumbnail url=\"http://y/").append(id).append(".jpg\"/></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    private static String rowTitle(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private static MenuItem refreshItem(MivorioActivity screen) {
        return screen.toolbar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void rssListFetchesRefreshesAndWaitsFiveMinutes() throws Exception {
        feed = rss("1", "2");
        final Rss83149 screen = Robolectric.buildActivity(Rss83149.class, screenIntent(Rss83149.class)).setup().get();
        runStartedService();
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Waits for both the adapter's count and the laid-out child views, because rowTitle needs
        // bound view holders.
        waitFor(() -> recycler.getAdapter().getItemCount() == 2 && recycler.getChildCount() == 2);
        assertEquals("Title 2", rowTitle(recycler, 1));
        // The refresh action view is collapsed once the fetch has finished.
        assertFalse(refreshItem(screen).isActionViewExpanded());

        feed = rss("1", "2", "3");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedService();
        waitFor(() -> recycler.getAdapter().getItemCount() == 3);
        // The explicit refresh fetched again, which adds a third row and a second hit.
        assertEquals(2, hits);

        // Another screen on the same feed soon after a fetch starts no service, because of the
        // five-minute wait.
        Robolectric.buildActivity(Rss83149.class, screenIntent(Rss83149.class)).setup();
        assertNull(shadowOf(app).getNextStartedService());

        // A screen on another feed leaves this one with its own.
        Robolectric.buildActivity(Rss83149.class, screenIntent(Rss83149.class).putExtra(FEED_URL, url("/other"))).setup();
        runStartedService();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The first screen's refresh still targets its own feed URL, not the other screen's.
        assertEquals(url("/feed"), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aFeedThatFailsStillEndsTheRefresh() throws Exception {
        // A 404 response still ends the refresh indicator.
        feed = "";
        final Rss83149 screen = Robolectric.buildActivity(Rss83149.class, screenIntent(Rss83149.class)).setup().get();
        runStartedService();
        assertFalse(refreshItem(screen).isActionViewExpanded());

        // Truncated XML also ends the refresh, and both attempts reached the server.
        feed = "<rss><channel><item><title>cut";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedService();
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(2, hits);
    }

    @Test
    public void itemsOpenPageAndShare() throws Exception {
        feed = rss("1", "2");
        final Rss83149 screen = Robolectric.buildActivity(Rss83149.class, screenIntent(Rss83149.class)).setup().get();
        runStartedService();
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        waitFor(() -> recycler.getChildCount() == 2);

        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share_button).performClick();
        final Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Sharing wraps a text intent in a chooser; the text is the title and the link joined by a
        // colon.
        assertEquals("Title 1: http://x/1", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        final Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen receives the feed's title for its own title.
        assertEquals("News", open.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        final RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        final ViewPager pager = detail.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
        // The pager opens on the tapped item, and share follows the current page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Title 2: http://x/2", share(detail));
        final String pages = page(pager, 0) + page(pager, 1);
        // Each page's HTML includes the item's title as an h3 heading and its encoded body.
        assertTrue(pages, pages.contains("<h3>Title 1</h3>") && pages.contains("<p>Body 1</p>") && pages.contains("<p>Body 2</p>"));
        pager.setCurrentItem(0);
        assertEquals("Title 1: http://x/1", share(detail));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        final Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss83149.class.getName(), up.getComponent().getClassName());
        // Up navigation returns to the list with the feed URL, so the list can reopen the same
        // feed.
        assertTrue(up.hasExtra(FEED_URL));
    }

    @Test
    public void youTubeListFetchesOpensATappedVideoRefreshesDropsVideosAndWaitsFiveMinutes() throws Exception {
        feed = atom("A", "B");
        final YouTube40517 screen = Robolectric.buildActivity(YouTube40517.class, screenIntent(YouTube40517.class)).setup().get();
        runStartedService();
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        waitFor(() -> recycler.getChildCount() == 2);
        assertEquals("Video B", rowTitle(recycler, 1));
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        final Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Tapping a video opens its alternate link with ACTION_VIEW, and its thumbnail URL is
        // stored in the thumb column.
        assertEquals("http://y/B", open.getDataString());
        final Cursor video = app.getContentResolver().query(YouTubeContract.VideoContract.CONTENT_URI, new String[]{"thumb"}, "video_id = ?", new String[]{"B"}, null);
        assertTrue(video.moveToFirst());
        assertEquals("http://y/B.jpg", video.getString(0));

        // A refresh whose feed no longer has video A leaves only B in the list.
        feed = atom("B");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedService();
        waitFor(() -> recycler.getAdapter().getItemCount() == 1 && recycler.getChildCount() == 1);
        assertEquals("Video B", rowTitle(recycler, 0));
        assertEquals(2, hits);

        Robolectric.buildActivity(YouTube40517.class, screenIntent(YouTube40517.class)).setup();
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildActivity(YouTube40517.class, screenIntent(YouTube40517.class).putExtra(FEED_URL, url("/other"))).setup();
        runStartedService();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(url("/feed"), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    private static String page(ViewPager pager, int child) {
        // Reads the HTML that the page's WebView was last given through loadDataWithBaseURL.
        return shadowOf((android.webkit.WebView) pager.getChildAt(child)).getLastLoadDataWithBaseURL().data;
    }

    private static String share(Activity detail) {
        shadowOf(detail).clickMenuItem(R.id.share);
        // Taps the share menu item and returns the text of the intent it starts.
        return shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void insertingAKnownChannelReturnsItsRow() {
        final ContentValues values = new ContentValues();
        values.put("link", "http://a/");
        final android.net.Uri first = app.getContentResolver().insert(RssContract.ChannelsTable.CONTENT_URI, values);
        // Inserting a link that is already stored returns the existing row's URI, while a new link
        // gets a different one.
        assertEquals(first, app.getContentResolver().insert(RssContract.ChannelsTable.CONTENT_URI, values));
        values.put("link", "http://b/");
        assertFalse(first.equals(app.getContentResolver().insert(RssContract.ChannelsTable.CONTENT_URI, values)));
    }
}
