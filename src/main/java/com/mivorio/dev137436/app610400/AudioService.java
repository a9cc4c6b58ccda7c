/*
 * Runs one MediaPlayer at a time for tracks from the Playlist given by setPlaylist, or for a
 * single URL. Commands arrive either as started intents, sent on by action in onStartCommand, or
 * as direct calls from bound screens, and each ends in playTrack, resume, handlePause or
 * handleStop. playTrack releases the old player, asks for focus, picks the source and prepares
 * asynchronously; onPrepared seeks, starts and begins the once-a-second position broadcasts. Every
 * state change goes through setState, which copies it into the playlist and broadcasts it. The
 * notification is refreshed at each step, keeping the service in the foreground while it has a
 * track.
 */
package com.mivorio.dev137436.app610400;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays the playlist handed to it with setPlaylist through a MediaPlayer. Started with the intents
 * of its get*Action methods and bound by the screens (onBind gives a WeakBinder). Every state change
 * is broadcast as STATE_CHANGED; while a track plays the service holds audio focus and shows a
 * notification with the play controls. Subclasses (SoundboardService) replace the action strings
 * and the track hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The names go out as the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * NoFocusCanDuck lets playback go on at a low volume, while NoFocusNoDuck keeps startPlayer
     * from starting at all.
     */
    enum FocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Asks for audio focus of the kind getFocusGainType gives; the service hears the changes.
     */
    final class FocusHelper {
        /**
         * FocusHelper is created in onCreate, once the service can call getSystemService.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(AudioService.this, streamType, getFocusGainType())
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(AudioService.this);
        }
    }

    /**
     * The binder refers to the service weakly, and a bound client reaches it through
     * serviceReference, as cacheConnection does for AudioCacheService.
     */
    private final IBinder binder = new WeakBinder<>(this);
    private final Handler handler = new Handler();

    /**
     * Starts as Stopped, and after that only setState assigns it, so every change is broadcast.
     */
    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    FocusHelper focusHelper;
    PlayerControls player;
    /**
     * The PLAYER_TYPE of the screen that plays through the service, sent back with STATE_CHANGED.
     */
    int playerType;
    /**
     * The index of the current item in the playlist; -1 when it is in none.
     */
    int currentTrackIndex = -1;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Whether the player reads a downloaded copy of the current item rather than its URL.
     */
    private boolean cachedSource;
    /**
     * The ms offset given to playTrack is held until onPrepared, because a player can't seek
     * before it is prepared.
     */
    private int pendingSeek;
    /**
     * Set only through setSilent.
     */
    private boolean silent;
    /**
     * Set by handlePlay and handleUrl, cleared by handleStop, and read through isActive.
     */
    private boolean activated;
    /**
     * Records whether startForeground has run, so updateNotification calls it once and later only
     * calls notify.
     */
    private boolean foreground;
    /**
     * True only after a pause caused by a passing loss of focus.
     */
    private boolean resumeOnFocusGain;
    /**
     * The downloads, asked by getCachedCopy; null until bound.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // No binder comes when the cache service could not be reached.
            if (service != null) {
                // The weak reference can already be cleared, which leaves cacheService null so
                // that every track is streamed.
                cacheService = (AudioCacheService) ((WeakBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while Playing, so any other state ends the loop on
            // its next run.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
        // BIND_AUTO_CREATE starts the cache service if needed, and until onServiceConnected runs
        // getCachedCopy returns null and tracks are streamed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without PLAYER_TYPE keeps the value already held.
        playerType = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", playerType);
        return binder;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before the player is released; the cache binding made in onCreate
        // is undone last.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        giveUpAudioFocus();
        removeNotification();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                handlePause(true);
            } else if (getSkipAction().equals(action)) {
                handleSkip();
            } else if (getPreviousAction().equals(action)) {
                handlePrevious();
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getRewindAction().equals(action)) {
                handleRewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Subclasses may override these action strings, and the notification buttons use the same
     * getters, so both paths stay in agreement.
     */
    public String getPlayAction() {
        return "com.mivorio.dev137436.app610400.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app610400.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app610400.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev137436.app610400.audio.action.SKIP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev137436.app610400.audio.action.PREVIOUS";
    }

    public String getRewindAction() {
        return "com.mivorio.dev137436.app610400.audio.action.REWIND";
    }

    /**
     * The same id serves startForeground and every later notify.
     */
    int getNotificationId() {
        return 2;
    }

    /**
     * FocusHelper uses this for every request, and a subclass may ask for another gain type.
     */
    int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * Plays TRACK_INDEX of the playlist from SEEK_TO (ms), or resumes it when it is the paused
     * track. Without TRACK_INDEX the current item resumes or starts again.
     */
    void handlePlay(Intent intent) {
        playerType = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", playerType);
        activated = true;
        // Index choice: TRACK_INDEX 3 plays item 3; no TRACK_INDEX with a current item gives -1,
        // meaning that item; no TRACK_INDEX and no current item starts at 0.
        final int requested = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", -1);
        final int index = requested != -1 || currentItem != null ? requested : 0;
        // Without a playlist only the current item can play, so any index then gives null and the
        // call does nothing.
        final AudioItem item = index == -1 ? currentItem : playlist != null ? playlist.get(index) : null;
        if (item == null) {
            return;
        }
        // A different track, or any track while Stopped, is loaded from scratch at SEEK_TO. The
        // same track while Paused resumes where it was, and while Playing or Preparing nothing
        // happens.
        if (state == PlaybackState.Stopped || !item.matches(currentItem)) {
            // With index -1 the current item keeps its old currentTrackIndex.
            playTrack(item, index != -1 ? index : currentTrackIndex,
                    intent.getIntExtra("com.mivorio.dev137436.app610400.extra.SEEK_TO", 0));
        } else if (state == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * A pause the user asked for stays; one for a passing loss of focus ends when focus returns.
     */
    void handlePause(boolean userRequest) {
        if (state == PlaybackState.Playing) {
            player.pause();
            // A user pause clears the flag, so a later focus gain does not start the sound again.
            resumeOnFocusGain = !userRequest;
            setState(PlaybackState.Paused);
            onPlayerPaused();
            updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    void handleSkip() {
        if (playlist != null) {
            // next and previous return -1 when the playlist has nowhere to go, and then the
            // current track simply carries on.
            final int index = playlist.next(Playlist.AdvanceReason.MANUAL);
            if (index != -1) {
                playTrack(playlist.get(index), index, 0);
            }
        }
    }

    void handlePrevious() {
        if (playlist != null) {
            final int index = playlist.previous();
            if (index != -1) {
                playTrack(playlist.get(index), index, 0);
            }
        }
    }

    void handleRewind() {
        seekTo(0);
    }

    void handleStop() {
        // onPlayerStopped cancels the position loop before the player it reads from is released.
        if (player != null) {
            onPlayerStopped();
            releasePlayer();
        }
        // The check avoids a second STATE_CHANGED when the service is already Stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        activated = false;
        giveUpAudioFocus();
        removeNotification();
        // stopSelf ends the started service, and bound screens keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Plays the URL in the intent's data on its own, outside the playlist.
     */
    void handleUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            final AudioItem.Builder builder = new AudioItem.Builder();
            builder.file = url;
            activated = true;
            // Index -1 leaves the playlist's own position alone and makes onCompletion stop rather
            // than advance.
            playTrack(builder.build(), -1, 0);
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            handlePause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            handlePlay(intent);
        }
    }

    void tryToGetAudioFocus() {
        // No request is made while focus is already held.
        if (focusState != FocusState.Focused && focusHelper != null
                && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    private void giveUpAudioFocus() {
        // Abandoning is skipped when nothing is held, and the state is reset either way.
        if (focusState != FocusState.NoFocusNoDuck && focusHelper != null) {
            focusHelper.abandonFocus();
        }
        focusState = FocusState.NoFocusNoDuck;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A focus gain resumes only a pause that a focus loss caused; while Playing, startPlayer
        // restores full volume after ducking.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (state == PlaybackState.Paused && resumeOnFocusGain) {
                resume();
            } else if (state == PlaybackState.Playing) {
                startPlayer();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking keeps playing at the low volume that startPlayer sets for NoFocusCanDuck.
            focusState = FocusState.NoFocusCanDuck;
            if (state == PlaybackState.Playing) {
                startPlayer();
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            // A permanent loss counts as a user pause, so focus coming back doesn't resume it,
            // while a transient loss lets it resume.
            handlePause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    /**
     * Starts the prepared player at the volume focus allows; without focus it waits for it.
     */
    void startPlayer() {
        if (player != null && focusState != FocusState.NoFocusNoDuck) {
            player.setVolume(focusState == FocusState.NoFocusCanDuck ? 0.1f : 1.0f);
            player.start();
        }
    }

    private void resume() {
        // Any resume clears the focus-gain flag, whatever caused it.
        resumeOnFocusGain = false;
        tryToGetAudioFocus();
        startPlayer();
        // The state becomes Playing even if focus was refused and startPlayer did nothing; a later
        // focus gain then starts the player.
        setState(PlaybackState.Playing);
        onPlayerResumed();
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    private void playTrack(AudioItem item, int index, int seekTo) {
        // The old player is released before the new one is made, so the service holds only one
        // MediaPlayer at a time.
        releasePlayer();
        currentItem = item;
        currentTrackIndex = index;
        if (playlist != null && index != -1) {
            playlist.setCurrentIndex(index);
        }
        // onPrepared passes this on to onTrackStart.
        pendingSeek = seekTo;
        tryToGetAudioFocus();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The second argument is false only for live streams.
        player = new PlayerControls(mediaPlayer, !item.type.isLiveStream());
        // TRACK_CHANGED goes out before the source is set, so screens hear of the track even if it
        // then fails.
        onUrlChanged(item.file);
        try {
            setSource(mediaPlayer, item);
            setState(PlaybackState.Preparing);
            updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_loading) + ")");
            // Preparation runs asynchronously, and onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The one place that decides what the player reads: an asset from the playlist's folder, a
     * downloaded copy of a remote file, or the item's own path or URL.
     */
    private void setSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        // Only REMOTE_FILE items are looked up in the cache, and cachedSource is set here for
        // every item, so it is false for assets and local files.
        final String copy = item.isDownloadable() ? getCachedCopy(item.file) : null;
        cachedSource = copy != null;
        if (item.isAsset()) {
            final String folder = playlist != null ? playlist.folder : null;
            // With a playlist folder the asset path is the folder, a slash and the file, so folder
            // ep and file a.mp3 give ep/a.mp3; otherwise the file alone is the path.
            final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.file : item.file);
            try {
                // The descriptor covers a slice of the app package, so its offset and length are
                // passed along, and it is closed once the data source is set.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else {
            mediaPlayer.setDataSource(cachedSource ? copy : item.file);
        }
    }

    /**
     * The path of a finished download of url, or null to stream it.
     */
    String getCachedCopy(String url) {
        // A download counts only when isCached is true, and while the cache service is not bound
        // the track is streamed.
        return cacheService != null && cacheService.isCached(url) ? cacheService.getFilePath(url) : null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The current track could not be read or played: ERROR goes out (and a toast unless silent),
     * then the service stops.
     */
    private void fail() {
        // currentItem is set here every time, since playTrack assigns it before any step that can
        // fail.
        final String message = getString(R.string.audio_error, currentItem.file);
        final Intent intent = broadcastIntent("com.mivorio.dev137436.app610400.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
        if (!silent) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        handleStop();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The saved position is applied before sound starts.
        onTrackStart(currentItem.file, pendingSeek);
        // Without focus startPlayer does nothing, yet the state still becomes Playing and waits
        // for a focus gain.
        startPlayer();
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * The next track follows as the playlist's repeat and shuffle modes say; otherwise playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlayerCompleted();
        // COMPLETED lets the playlist apply its repeat and shuffle modes; -1 from either side
        // means nothing follows.
        final int index = playlist != null && currentTrackIndex != -1 ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index != -1) {
            playTrack(playlist.get(index), index, 0);
        } else {
            handleStop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A new track is loaded: the screens are told its index and text.
     */
    protected void onUrlChanged(String url) {
        final Intent track = broadcastIntent("com.mivorio.dev137436.app610400.broadcast.TRACK_CHANGED");
        track.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", currentTrackIndex);
        track.putExtra("com.mivorio.dev137436.app610400.extra.FILE", url);
        sendBroadcast(track);
        final Intent text = broadcastIntent("com.mivorio.dev137436.app610400.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.mivorio.dev137436.app610400.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
    }

    /**
     * The prepared track begins at initialTime (ms); from then on its position goes out each
     * second.
     */
    protected void onTrackStart(String url, long initialTime) {
        // Seeking is skipped for a start at 0 and for players whose supports(SEEK_TO) is false.
        if (initialTime > 0 && player.supports(PlayerControls.Action.SEEK_TO)) {
            player.seekTo((int) initialTime);
        }
        // Removing first leaves a single position loop even if a track starts while another loop
        // is queued.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * The position where the track paused goes out, so screens can keep it.
     */
    protected void onPlayerPaused() {
        handler.removeCallbacks(positionUpdater);
        // The paused player still gives a position here, because state is already Paused and
        // player is set.
        broadcastPosition(getCurrentPosition());
    }

    protected void onPlayerResumed() {
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
    }

    protected void onPlayerStopped() {
        handler.removeCallbacks(positionUpdater);
    }

    /**
     * A finished track starts from the beginning next time.
     */
    protected void onPlayerCompleted() {
        handler.removeCallbacks(positionUpdater);
        broadcastPosition(0);
    }

    void setState(PlaybackState newState) {
        // The playlist's state mirrors the service's, and setPlaylist copies it over when the
        // playlist changes.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        final Intent intent = broadcastIntent("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev137436.app610400.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", playerType);
        // CURRENT_ITEM is null until a track is chosen, unlike the result of getCurrentItem.
        intent.putExtra("com.mivorio.dev137436.app610400.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastPosition(int position) {
        final Intent intent = broadcastIntent("com.mivorio.dev137436.app610400.broadcast.POSITION_CHANGED");
        // Only called once a track exists, since it reads currentItem.file.
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FILE", currentItem.file);
        intent.putExtra("com.mivorio.dev137436.app610400.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    /**
     * Shows text with the controls (rewind, play or pause, skip, stop); the first call puts the
     * service in the foreground. A tap opens the playlist's detail screen.
     */
    void updateNotification(String text) {
        final String channel = "com.mivorio.dev137436.app610400.channel.PLAYBACK";
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26 (O), and creating one again with the same id does not add
            // a second channel.
            manager.createNotificationChannel(new NotificationChannel(channel,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing, so the middle button offers pause while a track loads.
        final boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_notification_rewind), serviceIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        serviceIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_skip), serviceIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), serviceIntent(getStopAction()));
        // A tap opens the playlist's detail screen at the current index, or else the app's launch
        // screen; with neither, no content intent is set.
        final Intent open = playlist != null && playlist.detailActivityClassName != null
                ? new Intent().setClassName(this, playlist.detailActivityClassName).putExtra("TRACK_INDEX", currentTrackIndex)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingIntentFlags()));
        }
        // The first update calls startForeground, later ones only notify with the same id, and
        // removeNotification resets the flag.
        if (foreground) {
            manager.notify(getNotificationId(), builder.build());
        } else {
            startForeground(getNotificationId(), builder.build());
            foreground = true;
        }
    }

    private PendingIntent serviceIntent(String action) {
        // Each button sends its action back to this service's own class through getClass. Request
        // code 0 is shared, but intents with different actions remain distinct PendingIntents.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_IMMUTABLE exists from API 23 (M), and FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing PendingIntent, such as the tap's TRACK_INDEX.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private void removeNotification() {
        if (foreground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * currentTrackIndex follows the playing item into the new playlist, whose state becomes the
     * service's.
     */
    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Example: a current file at position 4 of the new list gives 4, taken as indexOf returns
        // it; with no playlist or no current item the index is -1.
        currentTrackIndex = newPlaylist != null && currentItem != null ? newPlaylist.indexOf(currentItem.file) : -1;
        if (newPlaylist != null) {
            newPlaylist.state = state;
        }
    }

    /**
     * AudioItem.empty() before the first track, so a screen can compare its file at any time.
     */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * The current item's title (its file when it has none), or R.string.no_track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title counts as none, and the file is shown in its place.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.file;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A prepared track, whose position and duration are known.
     */
    boolean isMediaActive() {
        // Preparing and Stopped are excluded, so the position and duration read -1 until
        // onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Asked to play and not stopped since.
     */
    boolean isActive() {
        return activated;
    }

    void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * A silent service leaves errors to the screens (the ERROR broadcast) and shows no toast.
     */
    void setSilent(boolean silent) {
        this.silent = silent;
    }

    boolean isStreamSource() {
        // A remote item that plays from its downloaded copy is not a stream.
        return currentItem != null && currentItem.isStreamable() && !cachedSource;
    }

    boolean isCachedSource() {
        return cachedSource;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * In ms; -1 without a prepared track.
     */
    int getCurrentPosition() {
        return isMediaActive() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isMediaActive() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // The new position is broadcast at once instead of waiting for the next one-second update.
        if (isMediaActive() && player.supports(PlayerControls.Action.SEEK_TO)) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }
}
