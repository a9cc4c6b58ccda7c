/*
 * Calls Podcast22065_PlaylistManager's intent handling directly and checks the broadcasts and
 * stored status left by expand, save, load and cancel requests. Each request names a file through
 * an extra, and onHandleIntent runs it on the test thread. answers then reads and clears the
 * broadcasts sent since the previous check. The manager's static playlist is set before a save or
 * expand and cleared before a load, so a loaded playlist can only come from the file.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the manager reads or sends is this prefix plus a name such as FILENAME,
     * STATUS or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app610400.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast22065_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Podcast22065_PlaylistManager.class).create().get();
    }

    /**
     * The action prefix includes Podcast22065 but the extra prefix does not; both have to match
     * the manager's own keys for the request to be handled.
     */
    private static Intent request(String action, String filename) {
        return new Intent("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Builds a playlist with an id and a creation time but no items; the creation time is what
     * decides staleness when the file is loaded.
     */
    private static Playlist shell(long createdAt) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Podcast22065/test";
        expander.createdAt = createdAt;
        return expander.build();
    }

    /** The action names of the broadcasts since the last call, and the last one's STATUS. */
    private String answers() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final StringBuilder names = new StringBuilder();
        for (final Intent intent : sent) {
            // The greedy ".*\." removes everything up to the last dot, so an action ending in
            // ".PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.append(intent.getAction().replaceFirst(".*\\.", "")).append(' ');
        }
        // Only the last broadcast's STATUS is reported; String.valueOf turns a missing status, or
        // no broadcast at all, into "null", which the expected strings rely on.
        final String status = sent.isEmpty() ? null : sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS");
        // Clearing the broadcasts means each call sees only what the requests since the previous
        // call sent.
        shadowOf(app).clearBroadcastIntents();
        return names + String.valueOf(status);
    }

    @Test
    public void expandSavesTheFileAndLoadGivesTheSameItems() {
        Podcast22065_PlaylistManager.setPlaylist(shell(0));
        // The four resource arrays give each item's file, title, description and type by index;
        // SAVE_AFTER_EXPANDING adds a save, hence the PLAYLIST_EXPANDED and PLAYLIST_SAVED
        // broadcasts.
        manager.onHandleIntent(request("EXPAND", "list.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast22065_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast22065_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast22065_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast22065_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED null", answers());
        final Playlist expanded = Podcast22065_PlaylistManager.getPlaylist();
        // The sample arrays hold three items, and index 1 is the second episode.
        assertEquals(3, expanded.size());
        assertEquals("https://example.com/podcast/episode2.mp3", expanded.getFile(1));
        assertEquals(PlaylistLoadStatus.SAVED, Podcast22065_PlaylistManager.getStatus(app));

        // With the static playlist cleared, the loaded items can only come from list.json.
        Podcast22065_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(request("LOAD", "list.json"));
        assertEquals("PLAYLIST_LOADED null", answers());
        final Playlist loaded = Podcast22065_PlaylistManager.getPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.createdAt, loaded.createdAt);
        // The stored status moves from SAVED after the save to FRESH after the load.
        assertEquals(PlaylistLoadStatus.FRESH, Podcast22065_PlaylistManager.getStatus(app));
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        // Two days is 2 × 86400000 ms, which is older than the default max age, so a plain load
        // reports STALE.
        Podcast22065_PlaylistManager.setPlaylist(shell(System.currentTimeMillis() - 2 * 86400000L));
        manager.onHandleIntent(request("SAVE", "old.json"));
        assertEquals("PLAYLIST_SAVED null", answers());
        manager.onHandleIntent(request("LOAD", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", answers());
        // A max age of 0 takes any file.
        manager.onHandleIntent(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED null", answers());

        // A file that was never written reports NOT_FOUND.
        manager.onHandleIntent(request("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answers());

        // Text that is not a playlist makes the load report ERROR_LOADING instead of NOT_FOUND.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        manager.onHandleIntent(request("LOAD", "bad.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answers());
    }

    @Test
    public void cancelStopsALoad() {
        Podcast22065_PlaylistManager.setPlaylist(shell(System.currentTimeMillis()));
        manager.onHandleIntent(request("SAVE", "list.json"));
        // CANCEL is delivered through onStartCommand rather than onHandleIntent; the next load
        // then broadcasts ERROR with status CANCELLED_LOADING, and getStatus reports the same.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        // Discards the broadcasts from the save and the cancel, so only the load's are checked.
        answers();
        manager.onHandleIntent(request("LOAD", "list.json"));
        assertEquals("ERROR CANCELLED_LOADING", answers());
        assertEquals(PlaylistLoadStatus.CANCELLED_LOADING, Podcast22065_PlaylistManager.getStatus(app));
    }
}
