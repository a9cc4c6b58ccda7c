/*
 * Holds a podcast's tracks (items, inherited from PlaylistInfo) with a cursor, currentIndex, that
 * next and previous move according to repeatMode and shuffleMode. PlaylistExpander fills a
 * PlaylistInfo from parallel arrays, and PlaylistLoader reads one back from a JSON file or writes
 * one out. Either becomes a Playlist through the private constructor via copyFrom. Each builder
 * has a volatile state that another thread can set to CANCELLED to stop its item loop early.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The tracks of one podcast with a cursor (the current index) and the state of the player that
 * plays it. Built by a PlaylistExpander from the track arrays, or read back by a PlaylistLoader
 * from the file the manager saved.
 */
public class Playlist extends PlaylistInfo {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum OrderType {
        MANUAL
    }

    /**
     * MANUAL is a user's skip, COMPLETED the end of a track: only the latter repeats one track or
     * stops at the end.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Created on the first shuffle by ensureInitialized and then shared by all playlists.
     */
    private static Random random;

    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The part of id before its first '/', which names the activity the playlist belongs to, so it
     * survives an expansion that does not carry detailActivityClassName.
     */
    final String activityClassFragment;
    /**
     * -1 until a track is chosen; isCurrentIndex and getCurrentItem treat -1 as no current track.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistInfo info) {
        copyFrom(info);
        // split with limit 2 keeps only the first part: "EpisodeActivity/42" gives
        // "EpisodeActivity", and an id without '/' is kept whole.
        activityClassFragment = id != null ? id.split("/", 2)[0] : null;
    }

    Playlist(PlaylistLoader loader, Context context) {
        this(loader);
    }

    /**
     * The shared random source of shuffling.
     */
    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the app keeps its playlist in a file that the manager loads and expands again.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    boolean isSameAs(Playlist other) {
        // Two lists with null ids match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is stored unchecked; get and getCurrentItem return null while it lies outside the
     * list.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Null for an index outside the list.
     */
    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    String getFile(int index) {
        final AudioItem item = get(index);
        return item != null ? item.file : null;
    }

    int indexOf(String file) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track with that file; a null file never matches.
            if (file != null && file.equals(items.get(i).file)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the track that follows and returns it, or returns -1 (cursor unmoved) when
     * a completed last track does not repeat.
     */
    int next(AdvanceReason reason) {
        // Traces with five tracks, in SEQUENTIAL mode at index 4: COMPLETED with OFF returns -1,
        // while ALL_TRACKS or a MANUAL skip wraps to 0. ONE_TRACK replays index 4 only on
        // COMPLETED. From the initial -1, the sequential branch gives 0. SHUFFLE never returns -1
        // while tracks exist, so repeatMode OFF does not end a shuffled list.
        final int count = items.size();
        int index;
        if (count == 0) {
            return -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            index = random.nextInt(count);
            // At index 4 of five tracks, a draw of 4 becomes (4 + 1) % 5 = 0. A single track is
            // replayed, since there is no other.
            if (count > 1 && index == currentIndex) {
                // Another track than the one that just played.
                index = (index + 1) % count;
            }
        } else if (currentIndex + 1 < count) {
            index = currentIndex + 1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves the cursor one track back, from the first to the last.
     */
    int previous() {
        final int count = items.size();
        if (count == 0) {
            return -1;
        }
        // The bounds check sends -1, 0 and anything past the end to the last track: with five
        // tracks, 3 gives 2 and 0 gives 4.
        currentIndex = currentIndex > 0 && currentIndex <= count ? currentIndex - 1 : count - 1;
        return currentIndex;
    }

    /**
     * Builds a playlist from the fields its caller sets, or with setData from the four track arrays.
     */
    static final class PlaylistExpander extends PlaylistInfo {

        enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile so that a cancel from another thread is seen by the loop in setData.
         */
        volatile ExpandState state = ExpandState.PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String sourceUrl) {
            this.id = id;
            this.sourceUrl = sourceUrl;
        }

        /**
         * One item per entry of the arrays, which must have equal lengths (otherwise the list has
         * no items). Each track type must name an AudioItem.TrackType constant.
         */
        PlaylistExpander setData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // items is cleared first, so arrays of unequal length leave it null rather than
            // holding an earlier list. A track type name with no constant makes valueOf throw
            // IllegalArgumentException out of setData.
            items = null;
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            // createdAt is stamped even when the arrays did not match or the expansion was
            // cancelled. A cancel mid-loop leaves the items built so far and the state CANCELLED.
            createdAt = System.currentTimeMillis();
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        Playlist build() {
            // Wraps the expander's fields in a new Playlist, whose constructor also derives
            // activityClassFragment from id.
            return new Playlist(this);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads a playlist file (JSON) into its fields, or writes a playlist's fields to a stream.
     */
    static final class PlaylistLoader extends PlaylistInfo {

        enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * volatile because the state may be set to CANCELLED from another thread while load runs.
         */
        volatile LoadState state = LoadState.PENDING;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist list) {
            copyFrom(list);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist ends in ERROR.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // The whole file is read into memory before parsing, since the JSON text must be
            // complete. The stream is closed even if a read fails.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                id = json.optString("id", null);
                title = json.optString("title", null);
                headerText = json.optString("headerText", null);
                sourceUrl = json.optString("sourceUrl", null);
                trackType = optEnum(json, "trackType", AudioItem.TrackType.class, null);
                orderType = optEnum(json, "orderType", OrderType.class, OrderType.MANUAL);
                shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
                repeatMode = optEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
                detailActivityClassName = json.optString("detailActivityClassName", null);
                folder = json.optString("folder", null);
                // createdAt and items are required: if either is missing, getLong or getJSONArray
                // throws JSONException and the state becomes ERROR, keeping whatever fields were
                // set before.
                createdAt = json.getLong("createdAt");
                final JSONArray array = json.getJSONArray("items");
                items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = entry.optString("file", null);
                    builder.title = entry.optString("title", null);
                    builder.description = entry.optString("description", null);
                    builder.album = entry.optString("album", null);
                    builder.artist = entry.optString("artist", null);
                    builder.date = entry.optString("date", null);
                    // An entry without type keeps the builder's own default, and a missing
                    // durationSeconds reads as 0.
                    builder.type = optEnum(entry, "type", AudioItem.TrackType.class, builder.type);
                    builder.durationSeconds = entry.optInt("durationSeconds");
                    items.add(builder.build());
                }
                // A cancel during the item loop leaves a partial list and the state CANCELLED, not
                // DONE.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a mode or type name that no constant has.
                state = LoadState.ERROR;
            }
        }

        /**
         * Writes the same keys that load reads, as one UTF-8 JSON text with no length prefix, so
         * load can simply read the file to its end. Null fields are left out and come back as
         * null, or as load's fallback for an enum. items must not be null.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                final JSONObject json = new JSONObject();
                json.put("id", id);
                json.put("title", title);
                json.put("headerText", headerText);
                json.put("sourceUrl", sourceUrl);
                json.put("trackType", nameOf(trackType));
                json.put("orderType", nameOf(orderType));
                json.put("shuffleMode", nameOf(shuffleMode));
                json.put("repeatMode", nameOf(repeatMode));
                json.put("detailActivityClassName", detailActivityClassName);
                json.put("folder", folder);
                json.put("createdAt", createdAt);
                final JSONArray array = new JSONArray();
                for (final AudioItem item : items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("file", item.file);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("date", item.date);
                    entry.put("type", nameOf(item.type));
                    entry.put("durationSeconds", item.durationSeconds);
                    array.put(entry);
                }
                json.put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String nameOf(Enum<?> value) {
            // JSONObject.put leaves out a null value.
            return value != null ? value.name() : null;
        }

        /**
         * An absent key gives the fallback. A present name with no matching constant makes
         * Enum.valueOf throw IllegalArgumentException, which load turns into ERROR.
         */
        private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type, E fallback) {
            final String name = json.optString(key, null);
            return name != null ? Enum.valueOf(type, name) : fallback;
        }
    }
}
