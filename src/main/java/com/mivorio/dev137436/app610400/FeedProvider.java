/*
 * Content provider over one SQLite database of four tables. Every operation takes the table from
 * the URI's first path segment and runs the matching SQLiteDatabase call. Writes notify observers
 * of the URI, and query ties its cursor to that URI, so loaders reload after changes. Inserting a
 * row whose unique link already exists returns the existing row's URI.
 */
package com.mivorio.dev137436.app610400;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * The feeds' channels and items in SQLite. A URI's first path segment is its table (see the
 * contracts); insert returns the row's URI, content://…/table/_id, which query reads back.
 */
public class FeedProvider extends ContentProvider {

    /**
     * Must match the authority the provider is registered under, or the resolver cannot route the
     * URIs that tableUri builds.
     */
    static final String AUTHORITY = "com.mivorio.dev137436.app610400.feeds";

    private SQLiteOpenHelper helper;

    static Uri tableUri(final String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(final Context context) {
            // SQLiteOpenHelper opens feeds.db lazily, on the first getReadableDatabase or
            // getWritableDatabase call.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // A channel's link is unique: inserting it again finds the row it has.
            db.execSQL("CREATE TABLE rss_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            // channel_id holds the _id of the item's channel row in rss_channels, or in
            // youtube_channels for videos.
            db.execSQL("CREATE TABLE rss_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, link TEXT,"
                    + " summary TEXT, description TEXT, content TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
            db.execSQL("CREATE TABLE youtube_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT,"
                    + " description TEXT, pubdate TEXT, thumb TEXT, link TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on first access, not at provider
        // start.
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
        final List<String> segments = uri.getPathSegments();
        // A second segment replaces the caller's selection and arguments, e.g. …/rss_items/7
        // queries rss_items where _id = '7'.
        if (segments.size() > 1) {
            // A row's URI, as insert returns it.
            selection = "_id = ?";
            selectionArgs = new String[]{segments.get(1)};
        }
        // The table name comes straight from the URI, so only the four tables above resolve; any
        // other name makes SQLite throw.
        final Cursor cursor = helper.getReadableDatabase().query(segments.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so notifyChange on it from the writes below makes the
        // holders of the cursor reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final String table = uri.getPathSegments().get(0);
        // With CONFLICT_IGNORE, a duplicate UNIQUE link returns -1 instead of throwing.
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 && values.containsKey("link")) {
            // The channel is there already: its row is the one meant.
            id = DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE link = ?", new String[]{values.getAsString("link")});
        }
        // Observers are told even when an ignored duplicate changed nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        // E.g. row 12 inserted on …/rss_channels returns …/rss_channels/12, which query reads back
        // by id.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // Unlike query, an id in the URI is not applied here; the selection alone picks the rows,
        // and a null selection updates every row of the table.
        final int count = helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // As with update, a null selection deletes every row, and the count is the number of rows
        // SQLite removed.
        final int count = helper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }
}
