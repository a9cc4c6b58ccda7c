/*
 * Runs the podcast list, episode, track info and settings screens end to end under Robolectric
 * against a local HTTP server, with StartApp launching screens and settling the services they
 * start. The server sends 404 for /missing.mp3 and a status page for /7.html. Every other path
 * gets 20000 zero bytes written in two parts. For /slow.mp3 the second part waits until release is
 * counted down, which gives a test time to cancel a download in flight. ShadowMediaPlayer gets
 * media info for every source so the player can prepare it. Tests write the playlist file the list
 * screen loads, drive rows, menus and buttons, and read the rows back as text.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * hanging opens once the slow download has sent its first bytes; release lets the server
     * finish it, and stop counts release down so no handler thread is left waiting after the test.
     */
    private final CountDownLatch hanging = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Podcast22065 screen;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server.
        serve(0);
        // The sample track files get media info too, so the built-in episodes can be prepared and
        // played.
        for (String file : app.getResources().getStringArray(R.array.Podcast22065_track_files)) {
            media(file);
        }
    }

    /** Files of 20000 bytes, /missing.mp3 not found, and the stream's status page. */
    private void serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool lets a blocked slow download run beside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // The status page body is seven comma-separated fields whose last field, the song
            // title, itself contains a comma.
            final byte[] body = path.equals("/7.html")
                    ? "<html><body>12,1,30,100,9,128,Song, with comma</body></html>".getBytes() : new byte[20000];
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 50 bytes are flushed before any pause, so the downloader has started
                // and is waiting for the rest when a test cancels.
                out.write(body, 0, 50);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    hanging.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body, 50, body.length - 50);
            } catch (Exception ignored) {
                // A cancelled download hangs up.
            }
        });
        server.start();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void media(String source) {
        // MediaInfo gives a 60000 ms duration and no preparation delay, so a source prepares at
        // once and 30000 ms is mid-track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The playlist file the screen loads, with one item per title: file /<title>.mp3, or a live stream. */
    private void savePlaylist(String... titles) throws Exception {
        final StringBuilder items = new StringBuilder();
        for (String title : titles) {
            final boolean live = title.startsWith("Live");
            // Titles starting with Live point at /stream and get type LIVE_STREAM, the others
            // /<title>.mp3 as REMOTE_FILE; a comma is added only between items so the JSON array
            // stays valid.
            items.append(items.length() > 0 ? "," : "").append("{\"file\":\"").append(url(live ? "/stream" : "/" + title + ".mp3"))
                    .append("\",\"title\":\"").append(title).append("\",\"description\":\"About ").append(title)
                    .append("\",\"date\":\"2020-01-05\",\"type\":\"").append(live ? "LIVE_STREAM" : "REMOTE_FILE").append("\"}");
            // Registered even for a live title, where that path is not used.
            media(url("/" + title + ".mp3"));
        }
        try (OutputStream out = app.openFileOutput("Podcast22065_playlist.json", 0)) {
            // createdAt is the current time, so the screen does not reject the file as stale when
            // it loads it.
            out.write(("{\"id\":\"Podcast22065/podcast_playlist_610400_137436_22065\",\"createdAt\":" + System.currentTimeMillis()
                    + ",\"items\":[" + items + "]}").getBytes("UTF-8"));
        }
    }

    private void launch() throws Exception {
        screen = StartApp.launch(Podcast22065.class);
    }

    private static void settle() throws Exception {
        StartApp.settle();
    }

    private List<String> rows() {
        final List<String> lines = StartApp.show(screen);
        // The first line from StartApp.show is the screen title, as the first test shows, so rows
        // leaves it out.
        return lines.subList(1, lines.size());
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Long-presses the row and picks the context menu item of that title, as a user does; with
     * run, the services do what it asked.
     */
    private void select(int row, String title, boolean run) throws Exception {
        // Calling rows first renders the list, so the RecyclerView has child views to long-press.
        rows();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        final android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                // Idling the main looper delivers the menu choice; with run false the services are
                // not settled, so a caller can step them itself, as cancelWhileDownloading does.
                shadowOf(Looper.getMainLooper()).idle();
                if (run) {
                    settle();
                }
                return;
            }
        }
        // Reached only when no item in the row's menu has that title.
        throw new AssertionError("No " + title + " in the menu of row " + row);
    }

    /** Picks the item from the screen's options menu. */
    private static void menu(MivorioActivity activity, int id) {
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static AudioService player() {
        return (AudioService) StartApp.running.get(AudioService.class.getName()).get();
    }

    private static AudioCacheService cache() {
        return (AudioCacheService) StartApp.running.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Runs the queued download of /slow.mp3 on the downloader's own thread, and cancel while it
     * hangs; the cancel request reaches the same downloader.
     */
    private void cancelWhileDownloading(ThrowingRunnable cancel) throws Throwable {
        // The downloader is built from the next started service intent, the queued download
        // request, and started with id 1; the server then holds /slow.mp3 until release is counted
        // down.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for the first 50 bytes, so the cancel arrives while the download is running.
        assertTrue(hanging.await(5, TimeUnit.SECONDS));
        settle();
        cancel.run();
        // The cancel request is the next started service intent; handing it to the same downloader
        // instance with start id 2 makes that instance stop the running download.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        release.countDown();
        // After the server is released, joining the downloader's looper thread, read by reflection
        // from mServiceLooper, waits until the cancelled download has ended before settling.
        ReflectionHelpers.<Looper>getField(downloader.get(), "mServiceLooper").getThread().join(5000);
        settle();
    }

    private static String text(Object root, int id) {
        final View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
        // A view that is not visible reads as null, which lets assertions check that a field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void episodeListShowsTheTitleAndTheSampleEpisodes() throws Exception {
        // With no saved playlist, the screen shows its title and the three sample episodes from
        // the resources.
        assertEquals(Arrays.asList("Podcast", "Episode 1: Welcome | Not downloaded", "Episode 2: Getting started | Not downloaded",
                "Episode 3: Questions and answers | Not downloaded"), StartApp.show(StartApp.launch(Podcast22065.class)));
    }

    @Test
    public void episodesComeFromTheSavedPlaylistAndRefreshExpandsThemAgain() throws Exception {
        savePlaylist("Saved");
        launch();
        assertEquals(Arrays.asList("Saved | Not downloaded"), rows());
        // Straight to the screen: a tap on the menu would expand the progress by itself.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        final MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while the reload runs and collapses once the
        // services settle; the rows then hold the three sample episodes instead of the saved one.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Episode 3: Questions and answers | Not downloaded", rows().get(2));
    }

    @Test
    public void listButtonsAndRowMenuPlayThroughTheAudioService() throws Exception {
        launch();
        click(screen, R.id.play);
        assertEquals("Episode 1: Welcome | Playing", rows().get(0));
        click(screen, R.id.pause);
        assertEquals("Episode 1: Welcome | Paused", rows().get(0));
        click(screen, R.id.next);
        // next moves playback to episode 2, and the first row drops back to Not downloaded.
        assertEquals(Arrays.asList("Episode 1: Welcome | Not downloaded", "Episode 2: Getting started | Playing"), rows().subList(0, 2));
        click(screen, R.id.prev);
        assertEquals("Episode 1: Welcome | Playing", rows().get(0));
        click(screen, R.id.stop);
        assertTrue(player().isStopped());
        final List<Playlist.RepeatMode> repeat = new ArrayList<>();
        // Each tap advances the repeat mode: off to one track, to all tracks, and back to off.
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            repeat.add(player().getPlaylist().repeatMode);
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), repeat);
        assertEquals("Episode 1: Welcome | Not downloaded", rows().get(0));
        // Stream plays row 2 from its remote file, so the current item's file is the remote
        // address.
        select(2, "Stream", true);
        assertEquals("Episode 3: Questions and answers | Playing", rows().get(2));
        assertEquals("https://example.com/podcast/episode3.mp3", player().getCurrentItem().file);
    }

    @Test
    public void rowMenuDownloadsDeletesCancelsAndPlaysWhatLands() throws Throwable {
        savePlaylist("a", "slow", "missing");
        launch();
        select(2, "Download", true);
        // Downloading the path that answers 404 shows a toast with its address.
        assertEquals(url("/missing.mp3"), ShadowToast.getTextOfLatestToast());
        select(0, "Download", true);
        assertEquals("a | Downloaded", rows().get(0));
        select(0, "Delete download", true);
        assertEquals("a | Not downloaded", rows().get(0));
        // The cache path for the file gets media info, so the player can prepare the downloaded
        // copy that Download and play uses.
        media(cache().createPath(url("/a.mp3")));
        select(0, "Download and play", true);
        assertEquals("a | Playing", rows().get(0));
        assertTrue(player().isCachedSource());

        // run is false, so the slow download is queued but not run; cancelWhileDownloading then
        // runs it on its own thread.
        select(1, "Download", false);
        cancelWhileDownloading(() -> {
            assertEquals("slow | Downloading", rows().get(1));
            select(1, "Cancel download", false);
        });
        // The row keeps the Cancelled state after the downloader has stopped.
        assertEquals("slow | Cancelled", rows().get(1));
    }

    /** Taps the row: the episode screen that it starts, set up and running. */
    private Podcast22065_Episode open(int row) throws Exception {
        rows();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        // The activity is built from the intent the row tap started, so it receives the tapped
        // episode.
        final Podcast22065_Episode episode = Robolectric.buildActivity(Podcast22065_Episode.class, intent).setup().get();
        settle();
        return episode;
    }

    @Test
    public void episodeScreenShowsTheTappedEpisodeAndPlaysDownloadsAndGoesToTheCurrentOne() throws Throwable {
        savePlaylist("first", "slow", "missing");
        launch();
        click(screen, R.id.play);
        final Podcast22065_Episode episode = open(1);
        // The track text gives the row's position counted from one out of the playlist's size.
        assertEquals(Arrays.asList("slow", "About slow", "2 of 3"), Arrays.asList(text(episode, R.id.title_text),
                text(episode, R.id.description_text), text(episode, R.id.track_text)));
        // Only the year is checked in the date text.
        assertTrue(text(episode, R.id.date_text).contains("2020"));
        menu(episode, R.id.download);
        cancelWhileDownloading(() -> {
            assertTrue(episode.toolbar.getMenu().findItem(R.id.cancel_download).isVisible());
            menu(episode, R.id.cancel_download);
        });
        assertEquals("Cancelled", text(episode, R.id.status_text));

        // goto_current_track switches the screen from the tapped row to the one that is playing,
        // which is the first.
        menu(episode, R.id.goto_current_track);
        assertEquals("first", text(episode, R.id.title_text));
        click(episode, R.id.pause);
        assertTrue(player().isPaused());
        // Calls the seek bar's listener as a user drag would, with fromUser true; 30000 ms shows
        // as 0:30.
        shadowOf((SeekBar) episode.findViewById(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged(null, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        click(episode, R.id.play);
        assertTrue(player().isPlaying());
        menu(episode, R.id.download);
        settle();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(cache().isCached(url("/first.mp3")));
        final MenuItem delete = episode.toolbar.getMenu().findItem(R.id.delete);
        assertTrue(delete.isVisible());
        menu(episode, R.id.delete);
        settle();
        assertEquals("Deleted", text(episode, R.id.status_text));
        // After the delete the file is gone from the cache and the delete item is hidden again.
        assertFalse(cache().isCached(url("/first.mp3")) || delete.isVisible());

        // A screen opened without a track follows the broadcasts without one.
        Robolectric.buildActivity(Podcast22065_Episode.class).setup();
        final Podcast22065_Episode missing = open(2);
        menu(missing, R.id.download);
        settle();
        // The failed download of the missing file shows error_message formatted with its address.
        assertEquals(missing.getString(R.string.error_message, url("/missing.mp3")), text(missing, R.id.status_text));
    }

    /** Picks track info (context menu group 6, which the row menu does not offer) for the row. */
    private void trackInfo(int row) throws Exception {
        // The RoboMenuItem's id carries the row index and its group is set to 6, the track info
        // group.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        settle();
    }

    @Test
    public void trackInfoShowsTheEpisodeAndWhatTheStreamServerTells() throws Exception {
        savePlaylist("ep", "Live");
        launch();
        trackInfo(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("ep", "About ep", null), Arrays.asList(text(dialog, R.id.title_text),
                text(dialog, R.id.description_text), text(dialog, R.id.shoutcast_text)));

        // Robolectric prepares a managed dialog only when it creates it; Android does on each show.
        screen.removeDialog(2);
        trackInfo(1);
        dialog = ShadowDialog.getLatestDialog();
        final String eol = System.getProperty("line.separator");
        // For a stream, the title line is followed by a blank line and the song title from the
        // status page; the listener counts and bitrate fill the shoutcast field.
        assertEquals("Live" + eol + eol + "Song, with comma", text(dialog, R.id.title_text));
        assertEquals(String.join(eol, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30", "Maximum listeners: 100",
                "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgainAndTheListenersFillTheDialog() throws Exception {
        savePlaylist("Live");
        launch();
        final String stream = url("/stream");
        // With the server stopped, the status request fails and the screen keeps the stream's
        // address in lastFailedInfoUrl.
        server.stop(0);
        trackInfo(0);
        assertEquals(stream, screen.lastFailedInfoUrl);
        // The server answers again, but the failed stream is not asked.
        serve(Integer.parseInt(stream.split("[:/]")[4]));
        screen.removeDialog(2);
        trackInfo(0);
        // With no status request made, the dialog shows the title alone and hides the shoutcast
        // field.
        assertEquals(Arrays.asList("Live", null), Arrays.asList(text(ShadowDialog.getLatestDialog(), R.id.title_text),
                text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text)));

        final AudioItem.Builder item = new AudioItem.Builder();
        item.title = "Other";
        // Running the runnable directly shows that an item with no description hides that field.
        new ShowTrackInfoRunnable(screen, item.build()).run();
        assertEquals(Arrays.asList("Other", null), Arrays.asList(text(ShadowDialog.getLatestDialog(), R.id.title_text),
                text(ShadowDialog.getLatestDialog(), R.id.description_text)));
        new TrackInfoErrorRunnable(screen).run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsFromTheListChooseThePlayModeOfTheEpisodeScreen() throws Exception {
        savePlaylist("ep");
        launch();
        click(open(0), R.id.play);
        // By default, playing from the episode screen streams the remote file.
        assertTrue(player().isPlaying() && player().isStreamSource());
        click(screen, R.id.stop);
        menu(screen, R.id.preferences);
        final PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((ListPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
                .findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        media(cache().createPath(url("/ep.mp3")));
        click(open(0), R.id.play);
        assertTrue(player().isPlaying() && player().isCachedSource());
    }

    @Test
    public void shoutcastStatusLineIsReadFromThePageBody() {
        final ShoutcastInfo info = ShoutcastInfoLoader.parse("<HTML><BODY>1,0,2,3,4,56,</BODY></HTML>");
        // parse maps the fields in order to current listeners, status, peak, maximum, unique
        // listeners and bitrate, and an empty seventh field gives an empty song title.
        assertEquals(Arrays.asList(1, 0, 2, 3, 4, 56, ""), Arrays.asList(info.currentListeners, info.status, info.peakListeners,
                info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
        // Text without HTML tags and with surrounding whitespace still parses, and the song title
        // keeps everything after the sixth comma, commas included.
        assertEquals("A, B", ShoutcastInfoLoader.parse(" 5,1,5,9,5,64,A, B\n").getSongTitle());
        // A body without the comma-separated fields, or with fields that are not numbers, parses
        // to null.
        assertNull(ShoutcastInfoLoader.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfoLoader.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
