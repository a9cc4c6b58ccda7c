/*
 * Downloads a feed on the IntentService worker thread and writes its items into a content-provider
 * table, announcing the start and the end by broadcast. onHandleIntent sends FEED_STARTING, passes
 * the items from FeedParser.fetch to store, then sends FEED_PROCESSED whether or not the fetch
 * failed. A subclass fixes the table Uri and the key column through the constructor, and picks the
 * stored columns for each intent with getColumns. The intent carries URL, CHANNEL_ID and,
 * optionally, REMOVE_ITEMS_NOT_IN_FEED.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the feed at the URL extra into the items of CHANNEL_ID, and tells the screens through
 * FEED_STARTING and FEED_PROCESSED. An item already stored (the same key column in the channel)
 * is updated; with REMOVE_ITEMS_NOT_IN_FEED, the channel's items that the feed no longer holds
 * are deleted.
 */
public abstract class FeedService extends IntentService {

    /**
     * Target of every update, insert and delete that store makes.
     */
    private final Uri itemsUri;
    /**
     * Identifies an item within a channel and is pasted into the selection text of the update and
     * the delete, so it must be a plain column name.
     */
    private final String keyColumn;

    protected FeedService(final String name, final Uri itemsUri, final String keyColumn) {
        super(name);
        this.itemsUri = itemsUri;
        this.keyColumn = keyColumn;
    }

    /**
     * The feed a screen shows: its string resource, or the URL that the screen's extra FEED_URL
     * names instead, for a screen opened on another feed.
     */
    static String getFeedUrl(final Activity screen, final int defaultUrlResId) {
        final String url = screen.getIntent().getStringExtra("com.mivorio.dev137436.app610400.extra.FEED_URL");
        return url != null ? url : screen.getString(defaultUrlResId);
    }

    /** The columns stored of each item, the key column among them. */
    protected abstract String[] getColumns(Intent intent);

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String url = intent.getStringExtra("URL");
        sendStatus("com.mivorio.dev137436.app610400.intent.action.FEED_STARTING", url, true);
        try {
            store(FeedParser.fetch(url), intent);
        } catch (IOException | XmlPullParserException e) {
            // Nothing is stored; FEED_PROCESSED below still ends the screen's refresh.
            e.printStackTrace();
        }
        sendStatus("com.mivorio.dev137436.app610400.intent.action.FEED_PROCESSED", url, false);
    }

    private void store(final List<ContentValues> items, final Intent intent) {
        // A missing CHANNEL_ID extra yields "-1", and the id is stored and matched as text. All
        // items of one run share the single last_update value read on the next line.
        final String channelId = Long.toString(intent.getLongExtra("CHANNEL_ID", -1));
        final String now = DateParser.now();
        final ContentResolver resolver = getContentResolver();
        // args starts with the channel id for the delete's first placeholder, then gains one key
        // per item in feed order. keys grows in step, so for three items the delete reads
        // channel_id = ? AND key NOT IN (?, ?, ?).
        final List<String> args = new ArrayList<>();
        args.add(channelId);
        final StringBuilder keys = new StringBuilder();
        for (ContentValues item : items) {
            final ContentValues values = new ContentValues();
            // getColumns is asked again for every item, and only those columns are copied from the
            // parsed item, so extra parsed fields never reach the table.
            for (String column : getColumns(intent)) {
                // Screens read missing text as "", never null.
                final String value = item.getAsString(column);
                values.put(column, value == null ? "" : value);
            }
            values.put("channel_id", channelId);
            values.put("last_update", now);
            final String key = values.getAsString(keyColumn);
            // update returns the number of rows changed, so 0 means this channel has no row with
            // the key yet, and only then does an insert follow. The key is matched per channel, so
            // the same key in two channels gives two rows.
            if (resolver.update(itemsUri, values, "channel_id = ? AND " + keyColumn + " = ?", new String[]{channelId, key}) == 0) {
                resolver.insert(itemsUri, values);
            }
            args.add(key);
            keys.append(keys.length() == 0 ? "?" : ", ?");
        }
        if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
            resolver.delete(itemsUri, "channel_id = ? AND " + keyColumn + " NOT IN (" + keys + ")", args.toArray(new String[0]));
        }
    }

    /**
     * Both broadcasts carry the feed URL and STARTING, which is true only for FEED_STARTING, so a
     * screen can tell which feed's refresh began or ended.
     */
    private void sendStatus(final String action, final String url, final boolean starting) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }
}
