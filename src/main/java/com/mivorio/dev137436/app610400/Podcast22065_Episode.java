/*
 * Drives a screen for one podcast episode taken from a playlist held by a shared playlist manager,
 * letting the user play, pause, stream, download, rewind or delete that episode. onStart fetches
 * the playlist, shows the track at trackIndex, binds an audio playback service and an audio cache
 * service, and registers three broadcast receivers; onStop saves the cache file, unbinds both
 * services and unregisters the receivers. The service connection callbacks reconcile this screen's
 * playlist with the one the playback service holds and restore saved positions. The receivers keep
 * the buttons, seek bar, status line and menu items current as playback and download events
 * arrive. Most methods read the shared fields playlist, trackIndex, audioService and cacheService
 * and tolerate either service being null, since binding completes asynchronously.
 */
package com.mivorio.dev137436.app610400;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Seek bar positions, the SEEK_TO extra and positions stored with setPriority are handled as
 * milliseconds, as the formatMillis calls on them show; the seek bar maximum comes either from the
 * item's duration in seconds times 1000 or from the playback service's reported duration.
 */
public class Podcast22065_Episode extends MivorioActivity {

    /**
     * Ids for the context menu entries built in onCreateContextMenu; onContextItemSelected
     * switches on the same values, so each must stay distinct from the others.
     */
    private final int DOWNLOAD_AND_PLAY = 11;
    private final int DOWNLOAD = 12;
    private final int CANCEL_DOWNLOAD = 13;
    private final int STREAM = 14;
    private final int PLAY = 15;
    private final int PAUSE = 16;
    private final int STOP = 17;
    private final int REWIND = 18;
    private final int DELETE = 19;

    /**
     * Gates the download and download-and-play context entries and the download, cancel and delete
     * options in onPrepareOptionsMenu; being static, it is shared by every instance of this
     * activity.
     */
    private static boolean showDownloadActions = true;
    /**
     * Shared by all instances and used only by isParentReachable to test the current theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts at -1, meaning the activity arrays have not been searched; onCreate stores the
     * matching position there, or leaves -1 when no entry matches.
     */
    int activityIndex = -1;
    /**
     * Index of the displayed track in playlist, or -1 when none is loaded; loadTrack changes it
     * only when the index names an existing item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    private Playlist playlist;
    /**
     * Used by the play button and the PLAY context entry; onStart replaces this initial value with
     * the one read from the podcast preferences.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;

    /**
     * Runs the delayed status restore that follows a deleted-file broadcast.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    /**
     * Bound turns true only in onServiceConnected when the service reference is present; Binding
     * is set just before bindService so onStart does not bind again while a connection is pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    /**
     * Same pair of flags for the cache service, except that cacheServiceBound is set as soon as
     * the callback runs, even when the weak reference yields null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;


    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Lazily finds the seek bar; onStop clears the field so the next call looks it up again.
     * Callers test the return value and then use the seekBar field directly, which holds the same
     * object.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Visibility to apply on the next blink tick; starting from false, the first tick hides the
     * current time and the next one shows it again.
     */
    private boolean blinkVisible;
    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so consecutive runs alternate
            // between hidden and shown; stopBlinking resets the view to visible afterwards.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Prefers the cache service's status and falls back to defaultState when the service is
     * unbound or reports NONE. For example, a playing track whose file the cache reports as
     * DOWNLOADED shows that status, while one the cache knows nothing about shows the given
     * PLAYING.
     */
    private CacheItem.CacheEntryStatus resolveCacheState(String file, CacheItem.CacheEntryStatus defaultState) {
        CacheItem.CacheEntryStatus status = CacheItem.CacheEntryStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(file);
        }
        if (status == CacheItem.CacheEntryStatus.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * Single instances that updatePlayPauseButtons swaps onto the whole buttons area, so a tap
     * there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the displayed track using the preferred play mode loaded in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(defaultPlayMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Background color applied to the music controls and episode header when a toolbar swatch
     * arrives.
     */
    private int headerColor;
    /**
     * Color used to tint the play and pause icons and five text views; this initial value stays in
     * effect when applyToolbarColor gets -1 and the theme attribute cannot be resolved.
     */
    private int toolbarColor = -536870913;
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            headerColor = color;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(headerColor);
            }
            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }
        // Runs even when no background color was given, so the icon and text tint is always
        // refreshed from either the title color or the theme.
        applyToolbarColor(titleTextColor);
    }

    /**
     * Sets toolbarColor from the argument or the theme attribute, then tints the play and pause
     * images with SRC_IN, which keeps each icon's shape and replaces its colors, and sets the text
     * color of the time, status, track and date labels.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            /*
             * No color given
             * Use the theme's toolbar_theme color
             */
            int themeResourceId = ThemeUtils.resolveThemeResourceId(this, R.attr.toolbar_theme);
            // A zero id means the theme lacks the attribute; toolbarColor then keeps its earlier
            // value.
            if (themeResourceId != 0) {
                toolbarColor = ThemeUtils.toColorInt(ThemeUtils.getThemeResourceValue(this, themeResourceId));
            }
        } else {
            toolbarColor = color;
        }

        // Every view is looked up and null-checked, so layouts missing any of these ids are
        // tolerated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    /**
     * Starts the service before binding so that it keeps running as a started service after this
     * screen unbinds in onStop.
     */
    private void startPlaybackService(final Intent playIntent) {
        startService(playIntent);
        // When not yet bound, the state sync happens later in onServiceConnected; when already
        // bound the display is synced at once.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackState();
        }
    }

    /**
     * Connection to the playback service; on connect it decides whose playlist wins, refreshes the
     * menu and starts the paused blink when the displayed track is the paused one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            audioService = (AudioService) ((WeakBinder) service).serviceReference.get();
            //pass list
            if (audioService != null) {
                // Set only after a live service object is obtained; if the weak reference has been
                // cleared nothing else here runs.
                audioServiceBound = true;
                syncPlaybackState();
                // Three cases follow: the service has no tracks, so this playlist is handed over;
                // it holds an equal playlist, so its object is adopted to share its current index
                // and state; or it holds a different one, which is replaced only when it is not
                // preparing, playing or paused.
                if (playlist != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        /*
                         * Service has a null or empty playlist
                         * Set the service's playlist to this list of episodes
                         */
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        final boolean samePlaylist = playlist.isSameAs(activePlaylist);
                        if (samePlaylist) {
                            /*
                             * Service has the same playlist
                             * Refresh local object with current info
                             */
                            playlist = activePlaylist;
                        } else {
                            /*
                             * Service has a different playlist
                             */
                            if (activePlaylist.state == AudioService.PlaybackState.Preparing ||
                                    activePlaylist.state == AudioService.PlaybackState.Playing ||
                                    activePlaylist.state == AudioService.PlaybackState.Paused) {
                                /*
                                 * The current service's playlist is playing
                                 * Leave it alone
                                 */
                            } else {
                                // The other playlist is idle, so this screen's list takes over,
                                // tagged with the same player type value 2 that this screen sends
                                // in its intents.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // The goto-track and download items depend on the service just obtained, so
                    // the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    /*
                     * Blink if current track and state is paused
                     */
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        // Requires both that the displayed index is the playlist's current index
                        // and that the item equals the service's current item before blinking the
                        // paused time.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    /*
                     * No playlist for this Activity to use
                     * Check for an active, matching playlist in the service.
                     */
                    final Playlist activePlaylist = audioService.getPlaylist();
                    // Without a local playlist, an active service playlist is adopted only if it
                    // was set with player type 2 and names this activity, either by exact class
                    // name or by a fragment contained in it.
                    if (activePlaylist != null && activePlaylist.size() > 0) {
                        /*
                         * Found an active playlist
                         * See if it is for this Activity
                         */
                        if (audioService.playerType == 2) {
                            // Uses the runtime class name, so a subclass instance compares with
                            // its own name.
                            final String thisActivityName = Podcast22065_Episode.this.getClass().getName();
                            if (thisActivityName.equals(activePlaylist.detailActivityClassName) ||
                                    thisActivityName.contains(activePlaylist.activityClassFragment)) {
                                /*
                                 * Yes, set the playlist and load the current track into the display
                                 */
                                playlist = activePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Called when the service process goes away; audioServiceBinding is left unchanged, so
        // onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            cacheService = (AudioCacheService) ((WeakBinder) service).serviceReference.get();
            // Marked bound before the null check, so onStop unbinds even when the reference was
            // cleared.
            cacheServiceBound = true;
            // Switching to this podcast's cache file comes first, so the status and position
            // lookups below read this podcast's entries.
            if (cacheService != null) {
                //Switch to this podcast's cache file
                cacheService.switchCache("Podcast22065_cache.dat");
                // The saved position is restored only when the playback service is not on this
                // very track; on that track the live position from syncPlaybackState is kept
                // instead.
                if (playlist != null) {
                    AudioItem item = playlist.get(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.file);
                        if (audioService != null) {
                            boolean onThisTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (!onThisTrack) {
                                restoreSavedProgress(item.file);
                            }
                        } else {
                            restoreSavedProgress(item.file);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache state that was
                    // unavailable until now.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Chooses how to start the displayed track. Local or external items play directly.
     * Downloadable, unblocked items play directly when cached, stream in STREAM mode, and
     * otherwise start a download; an invalid trackIndex or missing playlist does nothing.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Gives the service this playlist before the PLAY intent so its TRACK_INDEX refers to
            // this list; when the service is not yet bound the intent is sent without it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActivated(true);
            }
            AudioItem item = playlist.get(trackIndex);
            if (item != null) {
                // Both direct-play branches carry the seek bar position as SEEK_TO and store it
                // with setPriority, the value restoreSavedProgress later reads back with
                // getPriority.
                if (item.isLocal() || item.isExternal()) {
                    Intent playIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
                    int pos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app610400.extra.SEEK_TO", pos);
                    if (cacheService != null) {
                        cacheService.setPriority(item.file, pos);
                    }
                    // The status is shown optimistically; the STATE_CHANGED broadcast later
                    // replaces it with the service's real state.
                    setStatusState(CacheItem.CacheEntryStatus.PLAYING);
                    startPlaybackService(playIntent);
                } else if (!item.isBlocked() && item.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.file)) {
                            //Already cached: play it
                            Intent playIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
                            int pos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.SEEK_TO", pos);
                            cacheService.setPriority(item.file, pos);
                            // Although the file is cached, the label stays STREAMING while the
                            // service is still playing this same file from its stream source.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().file) && audioService.isStreamSource()) {
                                setStatusState(CacheItem.CacheEntryStatus.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheEntryStatus.PLAYING);
                            }
                            startPlaybackService(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            //Playing in streaming mode
                            Intent playIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
                            int pos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.SEEK_TO", pos);
                            cacheService.setPriority(item.file, pos);
                            // In stream mode the label reads PLAYING only when the service is
                            // already playing this file from the cache; otherwise it reads
                            // STREAMING.
                            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().file) || !audioService.isCachedSource()) {
                                setStatusState(CacheItem.CacheEntryStatus.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheEntryStatus.PLAYING);
                            }
                            startPlaybackService(playIntent);
                        } else if (isDownloadable(item.file)) {
                            //Downloading mode
                            String url = item.file;
                            // An empty or null URL skips the download silently.
                            if (url != null && url.length() > 0) {
                                if (ConnectivityChecker.isStorageAvailable()) {
                                    cacheService.setPriority(item.file, getSeekPosition());
                                    // Passes true as the last argument, as the download-and-play
                                    // context entry does, whose intent fallback sets AUTOPLAY to
                                    // true; a false result means the download did not start and a
                                    // toast reports it.
                                    boolean downloading = cacheService.download(url, false, true);
                                    if (!downloading) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Reached only for downloadable remote items when the cache service is
                        // unbound, since every one of their branches needs it.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The running flag keeps repeated calls from queuing several blink posts; the first toggle
     * happens one controller interval after the call.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkController controller = blinkTimer;
            if (!controller.running) {
                controller.handler.postDelayed(controller.runnable, controller.interval);
                controller.running = true;
            }
        }
    }

    /**
     * Removes any pending blink and forces the time visible so it cannot stay hidden after a tick
     * left it invisible; without the time view nothing is changed, the running flag included.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            BlinkController controller = blinkTimer;
            controller.handler.removeCallbacks(controller.runnable);
            controller.running = false;
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the whole buttons area at the
     * matching listener; views are looked up lazily and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the header and details for the item at index and then aligns status, progress,
     * duration, menus and buttons with it; an index without an item leaves both trackIndex and the
     * display untouched.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                trackIndex = index;
                String trackTitle = item.title;
                String trackDescription = item.description;
                String trackDate = "";
                final String dateText = item.date;
                // An empty or missing date hides the date view; a date DateParser cannot read is
                // shown as its raw text.
                if (dateText != null && dateText.length() > 0) {
                    Date date = DateParser.parse(dateText);
                    Date now = new Date();
                    if (date != null) {
                        // The relative date is computed at one-minute resolution with
                        // abbreviated units. For example, a date 3 minutes before now reads as
                        // roughly "3 min. ago", and anything under a minute reads as zero minutes.
                        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        trackDate = relativeTimeSpanString.toString();
                    } else {
                        trackDate = dateText;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shows a one-based position, so index 0 in a 12-item playlist is passed to
                    // the string as 1 and 12.
                    String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackStatus);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // The date row is hidden rather than left blank when there is no text.
                if (trackDate != null && trackDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(trackDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                // Items without a description show a fixed fallback string.
                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    if (trackDescription != null) {
                        descView.setText(trackDescription);
                    } else {
                        descView.setText(getString(R.string.no_description));
                    }
                }
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String trackArtist = "";
                if (trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                /*
                 * Set the status for this track
                 * Restore its progress display
                 * Set the total track time
                 * Update the Goto Current Track menu item
                 * Update the download menu items
                 * Update the Playing or Paused state in the playback buttons
                 */
                updateCacheStatus(item.file);
                restoreSavedProgress(item.file);
                // Durations are in seconds while the seek bar works in milliseconds, so 1800
                // seconds sets a maximum of 1,800,000; a zero or negative duration leaves the
                // previous total and maximum in place.
                if (item.durationSeconds > 0) {
                    setTotalTimeText(FileSizeUtils.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }
                updateGotoTrackItem();
                updateCacheMenuItems();
                // The service's current state overrides the cache status set above, using the same
                // mapping as the STATE_CHANGED handler, but it is applied without checking that
                // the service is on this track.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncPlaybackState();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheEntryStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheEntryStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheEntryStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // While preparing, "buffering" appears only for a downloadable item the
                        // cache does not hold, since a cached file needs no network fetch.
                        if (playlist != null) {
                            AudioItem currentItem = playlist.get(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isCached(currentItem.file)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * False whenever the cache service is unbound; otherwise true unless the file is queued,
     * downloading, downloaded or playing, so for example CANCELLED, ERROR or NONE all count as
     * downloadable.
     */
    private boolean isDownloadable(String fileUri) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheItem.CacheEntryStatus status = cacheService.getStatus(fileUri);
            if (status != CacheItem.CacheEntryStatus.QUEUED &&
                    status != CacheItem.CacheEntryStatus.DOWNLOADING &&
                    status != CacheItem.CacheEntryStatus.DOWNLOADED &&
                    status != CacheItem.CacheEntryStatus.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * True when the service holds an equal playlist, whatever its playback state, even stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Narrows isPlaylistPlaying to the service sitting on the displayed index; it also implies
     * audioService is non-null, which later callers rely on before calling its methods.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Counts both QUEUED and DOWNLOADING as an active download; false when the cache service is
     * unbound.
     */
    private boolean isDownloading(String fileUri) {
        boolean isDownloading = false;
        if (cacheService != null) {
            CacheItem.CacheEntryStatus status = cacheService.getStatus(fileUri);
            if (status == CacheItem.CacheEntryStatus.QUEUED || status == CacheItem.CacheEntryStatus.DOWNLOADING) {
                isDownloading = true;
            }
        }
        return isDownloading;
    }

    /**
     * Null or empty URIs never match, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    private String getCurrentFileUri() {
        // When there is no playlist or no track loaded the result is the empty string, which
        // isCurrentFile never treats as a match.
        String fileUri = "";
        // An invalid index leaves the empty string, which isCurrentFile never treats as a match.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.get(trackIndex);
            fileUri = item.file;
        }
        return fileUri;
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String fileUri) {
        if (cacheService != null) {
            setStatusState(cacheService.getStatus(fileUri));
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and calls setVisible only when a value
     * changes, invalidating the menu once if any did. Cancel here requires the DOWNLOADING status
     * alone, while onPrepareOptionsMenu also accepts QUEUED.
     */
    private void updateCacheMenuItems() {
        boolean change = false;
        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.get(trackIndex);
            // A file can be offered for download only when the item is downloadable and not
            // already cached.
            boolean canDownload = (item != null && item.isDownloadable() && !cacheService.isCached(fileUri));
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = canDownload && isDownloadable(fileUri);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    change = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = canDownload && cacheService != null && cacheService.getStatus(fileUri) == CacheItem.CacheEntryStatus.DOWNLOADING;
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    change = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // Delete is offered for downloadable items that are already in the cache.
                boolean newVisible = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFileUri());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    change = true;
                }
            }
        } else {
            // Without the cache service or a playlist every download-related item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                change = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                change = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                change = true;
            }
        }
        if (change) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the goto-current-track item when the service holds this playlist and its current index
     * differs from the displayed one, invalidating the menu only on a change.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && playlist != null && playlist.getCurrentIndex() != trackIndex;
            if (oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                /*
                 * Redraw the action bar menu if changed
                 */
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Aligns the seek bar and time labels with the service, installs the seek listener and sets
     * the play and pause buttons; it does nothing while the seek bar or the playback service is
     * missing.
     */
    private void syncPlaybackState() {
        // The seek bar is looked up again on each call instead of reusing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            final boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when media is active and the service is on the displayed
            // track of an equal playlist; otherwise the position saved in the cache is shown.
            if (audioService.isMediaActive() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                // A position of zero or less shows as "0:00" with an empty bar.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FileSizeUtils.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(FileSizeUtils.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress updates only while playing;
                    // progressRunnable reposts itself from then on.
                    seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.get(trackIndex);
                }
                // Without the cache service or a displayed item only the bar is cleared and the
                // time label keeps its text.
                if (cacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
                    int position = cacheService.getPriority(item.file);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FileSizeUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }

            // Replaced on every call, so only the latest listener is active.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags act; a drag seeks the service just when it is on
                            // this track, but always updates the time label and saved position, so
                            // a later play starts from the dragged spot.
                            if (fromUser && audioService != null) {
                                final boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                                final boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                                if (isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(FileSizeUtils.formatMillis(progress));
                                if (cacheService != null) {
                                    cacheService.setPriority(getCurrentFileUri(), progress);
                                }
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // nothing to do
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // nothing to do
                        }
                    });
            // Pause appears only when the service is playing this exact track; playing another
            // track shows the play button.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its display text.
     */
    private void setStatusState(CacheItem.CacheEntryStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheEntryStatus.STOPPED || status == CacheItem.CacheEntryStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Writes free text such as buffering, progress or error messages to the status line.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Both time setters look up their view lazily and skip silently when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Only positive saved positions are applied; zero or missing leaves the seek bar as it is.
     */
    private void restoreSavedProgress(String fileUri) {
        // Check for a saved value in the cache service
        if (cacheService != null) {
            int pos = cacheService.getPriority(fileUri);
            if (pos > 0) {
                // Found a position larger than zero, apply it
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(FileSizeUtils.formatMillis(pos));
                }
            }
        }
    }

    /**
     * Clears the bar and shows "0:00", looking up the seek bar first if onStop cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Acts only when the service is on the displayed track; the cache entry is marked PAUSED
     * before the PAUSE action is sent, so the cache shows paused even before the service reports
     * it.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            final boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheEntryStatus.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Reposts itself every second while the service plays; once playback pauses it performs one
     * last update and stops, and it does nothing once the service stops or is unbound.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                final boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                // Updates come only from the displayed track, so a different playing track leaves
                // this seek bar alone while the timer keeps running.
                if (isCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FileSizeUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Receives playback service broadcasts while started: state changes, position changes, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED".equals(action)) {
                //Getting the new state
                String state = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app610400.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type 2 and matches the
                // displayed track; any other state change resets the progress, shows the play
                // button and stops blinking.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws for any other string.
                    final AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                    boolean playing = stateEnum == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);
                    if (stateEnum == AudioService.PlaybackState.Playing) {
                        syncPlaybackState();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheEntryStatus.PLAYING));
                    } else if (stateEnum == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheEntryStatus.PAUSED);
                    } else if (stateEnum == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheEntryStatus.STOPPED));
                    } else if (stateEnum == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem displayedItem = playlist.get(trackIndex);
                            if (displayedItem != null && displayedItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isCached(displayedItem.file)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only the Playing state can make the displayed track differ from the
                    // service's, so only then is the goto item rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app610400.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies and saves the new position only when the broadcast names the displayed
                // file.
                String sourceFile = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILE");
                if (isCurrentFile(sourceFile)) {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.SEEK_POSITION", 0);
                    // Apply the position
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(FileSizeUtils.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setPriority(sourceFile, pos);
                    }
                }
            } else if ("com.mivorio.dev137436.app610400.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which is compared against the displayed index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", -1);
                // Loading the new index moves the screen to the track the service switched to; an
                // index without an item leaves the screen unchanged.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev137436.app610400.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the playback service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheEntryStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives file download progress, cancellation and error broadcasts; each is applied only
     * when its source URI is the displayed track's file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev137436.app610400.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app610400.extra.TOTAL_BYTES", 0);
                    // With a known total the status shows bytes done of total and the progress
                    // bar; an unknown total of zero shows only the bytes done.
                    if (total > 0) {
                        setStatusMessage(FileSizeUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // ProgressBar takes int values, so both byte counts pass through
                            // castToInt; for 5,000,000 of 20,000,000 bytes the bar is visible at
                            // one quarter.
                            int curProgress = FileSizeUtils.castToInt(progress);
                            int curTotal = FileSizeUtils.castToInt(total);
                            downloadProgress.setMax(curTotal);
                            downloadProgress.setProgress(curProgress);
                            // The bar hides itself once progress reaches the total.
                            if (curProgress >= curTotal) {
                                downloadProgress.setVisibility(View.GONE);
                            } else {
                                downloadProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        setStatusMessage(FileSizeUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // A cancelled download hides the bar and refreshes the menus so download can
                    // be offered again.
                    setStatusState(CacheItem.CacheEntryStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // A non-empty error message is shown inside the error string; otherwise the
                    // generic ERROR status is used.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheItem.CacheEntryStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts about cache loading, downloads, deletions, cancellations,
     * errors and status changes for files of this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
                // Only a load of this podcast's cache file affects the menu items.
                if (filename != null && filename.equals("Podcast22065_cache.dat")) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app610400.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-cached download hides the progress bar; with AUTOPLAY it
                // marks the file PLAYING and starts the service on the displayed track, otherwise
                // it marks it DOWNLOADED.
                boolean autoPlay = false;
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateCacheMenuItems();
                        autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent playIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusState(CacheItem.CacheEntryStatus.PLAYING);
                            if (fileUri != null && cacheService != null && playlist != null) {
                                // -1 marks an unbound playback service; then only the status is
                                // stored and the saved position is kept.
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getCurrentPosition();
                                }
                                if (position != -1) {
                                    cacheService.setStatusWithPriority(fileUri, position, CacheItem.CacheEntryStatus.PLAYING);
                                } else {
                                    cacheService.setStatus(fileUri, CacheItem.CacheEntryStatus.PLAYING);
                                }
                            }
                            // This PLAY intent carries no SEEK_TO extra, unlike the ones built in
                            // startPlayback.
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
                            startPlaybackService(playIntent);
                        } else {
                            setStatusState(CacheItem.CacheEntryStatus.DOWNLOADED);
                            if (fileUri != null && cacheService != null && playlist != null) {
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getCurrentPosition();
                                }
                                if (position != -1) {
                                    cacheService.setStatusWithPriority(fileUri, position, CacheItem.CacheEntryStatus.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(fileUri, CacheItem.CacheEntryStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The "deleted" message stays for 4500 milliseconds, after which the
                        // status is recomputed from the playback service if bound, otherwise from
                        // the cache, and the menus are refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheEntryStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheEntryStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                        // Shown right away, while the status line switches back later.
                        Toast.makeText(Podcast22065_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        setStatusState(CacheItem.CacheEntryStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.CacheEntryStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusText = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.STATUS");
                        if (statusText != null) {
                            // The STATUS extra must name a CacheEntryStatus constant exactly,
                            // since valueOf throws for any other string.
                            CacheItem.CacheEntryStatus status = CacheItem.CacheEntryStatus.valueOf(statusText);
                            setStatusState(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds an entry only when its id is absent, so repeated menu builds never show duplicates.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int text) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(Menu.NONE, id, Menu.NONE, text);
        }
    }

    /**
     * Built for the play, pause and buttons views registered in onCreate; without both the cache
     * service and a playlist the menu shows only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.get(trackIndex);
                // Uncached downloadable items get download, cancel, stream, pause and stop entries
                // as their state allows; anything else gets play, pause and stop only.
                boolean canDownload = (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFileUri()));
                if (canDownload) {
                    if (showDownloadActions && isDownloadable(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    String fileUri = getCurrentFileUri();
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; all other statuses, including NONE, allow it.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheEntryStatus status = cacheService.getStatus(fileUri);
                        if (status != CacheItem.CacheEntryStatus.STREAMING &&
                                status != CacheItem.CacheEntryStatus.DOWNLOADING &&
                                status != CacheItem.CacheEntryStatus.DOWNLOADED &&
                                status != CacheItem.CacheEntryStatus.PLAYING &&
                                status != CacheItem.CacheEntryStatus.PAUSED) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItemIfMissing(menu, STREAM, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackPlaying being true guarantees audioService is non-null before
                    // isPlaying is called.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Play is offered unless this exact track is playing, so a paused track or
                    // another playing track both show it.
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no playback service isCurrentTrackPlaying is false, so the
                        // condition short-circuits before isPlaying is reached and play is always
                        // added.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered only when the seek bar shows a position past zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any file the cache holds, whatever the item's download
                // flag.
                if (cacheService.isCached(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the four items whose visibility other
     * methods adjust; the share item is promoted with an icon or removed depending on
     * shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        // Save references
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Delegates to the base class's variant that takes the inflater and a flag.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The parent screen is reachable only when the current theme matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeMatch(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent candidates come from the same string array that onCreate searches for this
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles options items; those tied to playback act only when the service holds this playlist,
     * and download and delete fall back to intents for the cache service when it is unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent displayPrefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(displayPrefsIntent);
                break;
            case R.id.share:
                // Builds "title (artist, album, date) file", dropping missing parts; for example
                // title "Ep 5", artist "Host", no album and a parseable date give "Ep 5 (Host,
                // abbreviated date) " followed by the file URI. A date DateParser cannot read is
                // left out.
                String share = "";
                String text = getTitle().toString();
                if (playlist != null) {
                    AudioItem displayedItem = playlist.get(trackIndex);
                    if (displayedItem != null) {
                        String trackTitle = displayedItem.title;
                        String trackText = trackTitle;
                        String artist = displayedItem.artist;
                        String album = displayedItem.album;
                        String date = displayedItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackText = trackTitle + " (";
                            if (hasArtist) {
                                trackText += artist;
                                if (hasAlbum) {
                                    trackText += ", " + album;
                                }
                                if (hasDate) {
                                    Date created = DateParser.parse(date);
                                    if (created != null) {
                                        trackText += ", " + DateUtils.formatDateTime(this, created.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackText += album;
                                if (hasDate) {
                                    Date created = DateParser.parse(date);
                                    if (created != null) {
                                        trackText += ", " + DateUtils.formatDateTime(this, created.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date created = DateParser.parse(date);
                                if (created != null) {
                                    trackText += DateUtils.formatDateTime(this, created.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackText += ")";
                        }
                        // A space and the file URI are appended even when no parenthesised details
                        // were added.
                        trackText += " ";
                        trackText += displayedItem.file;
                        share = trackText;
                    }
                } else {
                    // Without a playlist the share text is the screen title; with a playlist but
                    // no displayed item it stays empty.
                    share = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string before the send chooser
                // receives it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, share));
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // The stop action is sent only when the service holds this playlist, whichever
                // track it is on.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case R.id.download:
                // A bound cache service gets a direct call; otherwise a DOWNLOAD intent with
                // AUTOPLAY false starts the cache service.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent download = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", getCurrentFileUri());
                    download.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            case R.id.cancel_download:
                // Cancelling needs a bound cache service and has no intent fallback.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case R.id.delete:
                // Deletion falls back to a DELETE intent when the cache service is unbound.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent delete = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", getCurrentFileUri());
                    startService(delete);
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, reported with a toast.
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                // Rewinds the service and clears the saved position of the playlist's current
                // item, which may differ from the displayed one; the seek bar resets only when the
                // displayed track is the one playing.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPriority(currentItem.file, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Runs on each menu invalidation and recomputes visibility from scratch; the goto item needs
     * an equal playlist in the service and a current index other than -1 and the displayed one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(
                        samePlaylist && index != -1 && index != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Unlike updateCacheMenuItems, this also requires showDownloadActions and counts a QUEUED
        // file as cancellable.
        if (showDownloadActions && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.get(trackIndex);
            boolean canDownload = (item != null && item.isDownloadable() && !cacheService.isCached(fileUri));
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles the context menu ids defined at the top; it mirrors the options menu handling,
     * adding download-and-play, stream, play and pause.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The last argument true, or the AUTOPLAY extra true in the fallback intent, requests
            // playback once the download finishes, which the DOWNLOADED broadcast handler acts on.
            case DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent download = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", getCurrentFileUri());
                    download.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", true);
                    startService(download);
                }
                break;
            case DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent download = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", getCurrentFileUri());
                    download.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            case CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case STREAM:
                startPlayback(PlayMode.STREAM);
                break;
            // Play follows the preferred mode, while the stream entry above always forces
            // streaming.
            case PLAY:
                startPlayback(defaultPlayMode);
                break;
            case PAUSE:
                // Pausing requires the service to be on the displayed track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case STOP:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case REWIND:
                // Same rewind handling as the options menu.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPriority(currentItem.file, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent delete = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", getCurrentFileUri());
                    startService(delete);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Views are looked up right after super.onCreate, so the layout must already be in place by
     * then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast22065_activity_title);

        // Play, pause and the buttons area each get a context menu; the two buttons also get their
        // click listeners here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Finds this activity's position in the listed activity class names, searching the main
        // array and then the hidden one.
        int matchPos = -1;
        if (activityIndex == -1) {
            int[] resIDs = new int[]{R.array.activity_000_classes, R.array.hidden_activity_classes};
            // The labelled break leaves both loops at the first match, so matchPos is the position
            // within whichever array matched first, or -1 when none matches.
            search:
            for (int i = 0; i < resIDs.length; i++) {
                String[] stringArray= getResources().getStringArray(resIDs[i]);
                String basePackage = getPackageName() + ".";
                for (int j = 0; j < stringArray.length; j++) {
                    String candidate = stringArray[j];
                    // Array entries are relative names, so the package name plus a dot is prefixed
                    // before comparing with the fixed full class name.
                    if (("com.mivorio.dev137436.app610400.Podcast22065").equals(basePackage + candidate)) {
                        matchPos = j;
                        break search;
                    }
                }
            }
            activityIndex = matchPos;
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when "Track" is absent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            //Check for a track index passed with the intent
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the trackIndex field, and the playlist is fetched again from
                // the manager before loading.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22065_PlaylistManager.getPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The ad setup receives the content layout as found, which may be null.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Load ads into the content layout
        ActivityTracker.setupAds(this, layout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor for the theme's toolbar color until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads the playlist and track, reads the play mode preference, binds both services and
     * registers the receivers; the order matters because the connection callbacks read playlist
     * and trackIndex set here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            //Get the playlist from the manager
            // The playlist comes from the shared manager on first start.
            playlist = Podcast22065_PlaylistManager.getPlaylist();
        }
        // A remembered trackIndex takes precedence over the TRACK_INDEX extra, which is used only
        // when none is set.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                //Check for a track index passed with the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on each start, so preference changes take effect when the screen returns.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE and the START action creates the service if needed; the
        // flags keep a pending bind from being repeated.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            //Bind to the audio service
            Intent startIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection callback selects this podcast's cache file once connected.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Filters also accept CATEGORY_DEFAULT; the receivers run on the main thread, like the
        // other code that touches these fields.
        if (audioServiceReceiver == null) {
            //Register the audio service receiver
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app610400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app610400.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app610400.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app610400.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (fileDownloaderReceiver == null) {
            //Register the download Broadcast Receiver
            final IntentFilter downloadServiceFilter = new IntentFilter("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADED");
            downloadServiceFilter.addAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.PROGRESS");
            downloadServiceFilter.addAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.CANCELLED");
            downloadServiceFilter.addAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.ERROR");
            downloadServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            registerReceiver(fileDownloaderReceiver, downloadServiceFilter);
        }
        if (cacheReceiver == null) {
            final IntentFilter cacheReceiverFilter = new IntentFilter("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheReceiverFilter);
        }

        // The services connect asynchronously, and the audio connection callback repeats this sync
        // once the service is available.
        syncPlaybackState();
    }

    /**
     * Saves this podcast's cache file, directly or through a SAVE_CACHE intent to the cache
     * service, then releases both connections and receivers so nothing calls back into a stopped
     * screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache("Podcast22065_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", "Podcast22065_cache.dat");
            startService(intent);
        }
        // Unbinding also covers a bind still pending, and the flags and service reference are
        // cleared so onStart binds afresh.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Drop cached view references
        this.statusText = null;
        // The status and seek bar views are found again on next use.
        this.seekBar = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where the saved index is reloaded only if a playlist is already
        // present.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Handles a new launch of an existing instance: keeps the new intent for later getIntent
     * calls, refreshes the playlist when the manager has one and loads the requested track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            //Set this intent so the Activity can use it
            setIntent(intent);
            //Reload the playlist and check for a track index passed with the intent
            Playlist newList = Podcast22065_PlaylistManager.getPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            // Without a TRACK_INDEX extra the displayed track stays as it was.
            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }


}
