/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand directly,
 * then checks the broadcasts, player state, playlist and notifications that each command leaves.
 * The shadow media player plays registered sources, and the main looper stands in for time, so
 * completions, repeat and shuffle happen within the test. Each send clears the recorded broadcasts
 * first, so every assertion sees only the most recent command's output.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extra keys are this prefix plus a name, such as TRACK_INDEX or STATE, matching what the
     * services read and broadcast.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app610400.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    /**
     * Every source the tests play needs media info, or the shadow player cannot prepare it. Each
     * one is registered with a duration of 10000 ms and no preparation delay, so advancing the
     * clock by 10000 ms completes a track.
     */
    @Before
    public void setUp() {
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.Podcast22065_track_files);
        for (final String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // A source outside the playlist, played by the soundboard URL action.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/sound.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The playlist is built from the same resource arrays the app uses, so index n is track n
        // of the Podcast22065 data.
        playlist = new Playlist.PlaylistExpander("Podcast22065/test", null).setData(files,
                res.getStringArray(R.array.Podcast22065_track_titles), res.getStringArray(R.array.Podcast22065_track_descriptions),
                res.getStringArray(R.array.Podcast22065_track_types)).build();
    }

    /**
     * The playlist is set before any command, because the play, skip and repeat handlers work from
     * it.
     */
    private <S extends AudioService> S start(Class<S> type) {
        final S service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, Intent intent) {
        // Clearing first keeps each assertion to this command's broadcasts; for example, states()
        // after a pause then reads only ["Paused"].
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(intent, 0, 1);
        // Idling runs the callbacks the command posted, such as prepare completion, before the
        // test inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(AudioService service, int index) {
        // Sends a play intent with a track index; the plain play intents below carry no index and
        // resume instead.
        send(service, new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private List<Intent> broadcasts(String name) {
        final List<Intent> found = new ArrayList<>();
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.mivorio.dev137436.app610400.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (final Intent intent : broadcasts("STATE_CHANGED")) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    private int lastPosition() {
        final List<Intent> positions = broadcasts("POSITION_CHANGED");
        // Reads the newest position broadcast; the list must not be empty, or get(-1) throws.
        return positions.get(positions.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", -1);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Moves the main looper's clock, so a playing shadow player advances its position and fires
     * completion once it passes the 10000 ms duration.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playReadsTheDownloadedCopyThatTheCacheHolds() {
        // Marking the entry complete with a file path makes it count as downloaded, and the bind
        // registration below lets the AudioService that starts next reach this very cache
        // instance.
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        final String url = playlist.getFile(0);
        final String path = cache.createPath(url);
        cache.setFilePath(url, path);
        cache.setComplete(url, true);
        // The cached path is a separate data source, so it needs its own media info to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        final AudioService service = start(AudioService.class);
        play(service, 0);
        // Track 0 plays the local file rather than the URL; track 1, which has no cache entry,
        // streams.
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player.mediaPlayer).getDataSource());
        assertTrue(service.isCachedSource());
        play(service, 1);
        assertTrue(service.isStreamSource());
    }

    @Test
    public void playPreparesAndPlaysTheTrackFromItsSeekPosition() {
        final AudioService service = start(AudioService.class);
        // The seek and player type extras travel with the play command; the player type is echoed
        // unchanged in the Playing broadcast.
        send(service, new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "SEEK_TO", 3000).putExtra(EXTRA + "PLAYER_TYPE", 2));

        // A fresh track goes through Preparing before Playing, and the shadow player starts at the
        // requested 3000 ms.
        assertEquals(List.of("Preparing", "Playing"), states());
        final Intent playing = broadcasts("STATE_CHANGED").get(1);
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(playlist.get(1), playing.getParcelableExtra(EXTRA + "CURRENT_ITEM"));
        assertEquals(1, broadcasts("TRACK_CHANGED").get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(AudioService.PlaybackState.Playing, playlist.state);
        // The service goes foreground with notification id 2, and that notification's text names
        // the current track and its state.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Episode 2: Getting started (Playing)", shadowOf(notification(2)).getContentText());
        assertTrue(service.isStreamSource());
    }

    @Test
    public void pauseResumeRewindSkipPreviousAndStopActAndBroadcast() {
        final AudioService service = start(AudioService.class);
        play(service, 0);
        advance(2000);
        send(service, new Intent(service.getPauseAction()));
        assertEquals(List.of("Paused"), states());
        // At least 2000 ms, because the two seconds of looper time ran while the track played.
        assertTrue(lastPosition() >= 2000);

        // A play with no track index resumes the paused track, so only Playing is broadcast, with
        // no Preparing step.
        send(service, new Intent(service.getPlayAction()));
        assertEquals(List.of("Playing"), states());
        send(service, new Intent(service.getRewindAction()));
        // Rewind seeks to 0 and broadcasts that position.
        assertEquals(0, lastPosition());
        assertEquals(0, service.getCurrentPosition());

        // Skip moves from track 0 to track 1 and prepares it afresh, hence Preparing then Playing.
        send(service, new Intent(service.getSkipAction()));
        assertEquals(1, service.currentTrackIndex);
        assertEquals(List.of("Preparing", "Playing"), states());
        // Two previous steps starting from track 1 end on track 2, the order this test fixes for
        // stepping backwards.
        send(service, new Intent(service.getPreviousAction()));
        send(service, new Intent(service.getPreviousAction()));
        assertEquals(playlist.get(2), service.getCurrentItem());

        send(service, new Intent(service.getStopAction()));
        assertEquals(List.of("Stopped"), states());
        // Stop releases the player, setting the field to null, and drops the foreground
        // notification.
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        final AudioService service = start(AudioService.class);
        // With ONE_TRACK, completing track 1 restarts the same track at position 0 instead of
        // moving on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(service, 1);
        advance(10000);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(0, lastPosition());

        // Set through the service this time; completing track 2 under ALL_TRACKS wraps to track 0
        // and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 2);
        advance(10000);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // In shuffle, the track after 0 is any track but 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        advance(10000);
        assertNotEquals(0, service.currentTrackIndex);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // With repeat off and sequential order, completing track 2 stops playback instead of
        // wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(service, 2);
        advance(10000);
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatFailsBroadcastsError() {
        // Makes the shadow player throw when given track 0's URL, so playback fails before it can
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getFile(0)), new IOException("unreadable"));
        final AudioService service = start(AudioService.class);
        // In silent mode, failures are broadcast but no toast is shown, which the toast count of 0
        // confirms.
        service.setSilent(true);
        play(service, 0);
        assertEquals("Unable to play " + playlist.getFile(0), broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(0, ShadowToast.shownToastCount());

        service.setSilent(false);
        play(service, 1);
        // Simulates an error from the player after track 1 has started; the service broadcasts one
        // error, ends in Stopped and, since it is no longer silent, shows the message as a toast.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, -1004);
        assertEquals(1, broadcasts("ERROR").size());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals("Unable to play " + playlist.getFile(1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundboardActionsReachTheirHandlersAndTheNotificationSendsThem() {
        final SoundboardService service = start(SoundboardService.class);
        // The soundboard listens on its own action prefix, distinct from AudioService's actions.
        final String prefix = "com.mivorio.dev137436.app610400.soundboard.action.";
        send(service, new Intent(prefix + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        assertTrue(service.isPlaying());
        send(service, new Intent(prefix + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        send(service, new Intent(prefix + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        send(service, new Intent(prefix + "SKIP"));
        assertEquals(1, service.currentTrackIndex);

        // The notification's controls: rewind, pause, skip, stop.
        final Notification.Action[] actions = notification(1).actions;
        // getSavedIntent recovers the intent inside each notification button's PendingIntent,
        // which is then delivered as if the button were tapped.
        send(service, shadowOf(actions[1].actionIntent).getSavedIntent());
        assertTrue(service.isPaused());
        send(service, shadowOf(actions[2].actionIntent).getSavedIntent());
        assertEquals(2, service.currentTrackIndex);
        send(service, shadowOf(actions[3].actionIntent).getSavedIntent());
        assertTrue(service.isStopped());

        // The URL action plays the intent's data URI directly, outside the playlist.
        send(service, new Intent(prefix + "URL", Uri.parse("https://example.com/sound.mp3")));
        assertEquals("https://example.com/sound.mp3", service.getCurrentItem().file);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheSoundAgain() {
        final SoundboardService service = start(SoundboardService.class);
        play(service, 0);
        // Kept to prove that replaying reuses the same player instead of building a new one.
        final PlayerControls player = service.player;
        advance(2000);
        assertTrue(service.getCurrentPosition() >= 2000);
        // Replaying the track that is already playing seeks it back to 0 rather than ignoring the
        // command.
        play(service, 0);
        assertSame(player, service.player);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }
}
