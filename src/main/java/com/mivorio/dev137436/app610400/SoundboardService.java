/*
 * Soundboard flavour of AudioService that maps each incoming action string to the base class's
 * handlers for play, pause, skip, stop, rewind and URL changes, and answers the base class's
 * queries for notification id, focus type and action names. Audio focus is requested as a
 * transient gain, and a play request during playback restarts the sound from its start. Its track
 * lifecycle hooks do nothing. Start commands return START_NOT_STICKY.
 */
package com.mivorio.dev137436.app610400;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getFocusGainType() {
        // Transient gain asks other audio apps to give way only for a short sound.
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new WeakBinder built on this service.
        return new WeakBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // State is set to Playing before the notification and player start; the notification shows
        // the now-playing text followed by the playing label in parentheses.
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app610400.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app610400.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        // These getters return the same strings onStartCommand matches, so intents built from them
        // reach the right handler.
        return "com.mivorio.dev137436.app610400.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app610400.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app610400.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app610400.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app610400.soundboard.action.REWIND";
    }

    /**
     * Empty on purpose here: no per-track bookkeeping for soundboard clips.
     */
    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    protected final void onTrackStart(String url, long initialTime) {
    }

    @Override
    protected final void onPlayerPaused() {
    }

    @Override
    protected final void onPlayerResumed() {
    }

    @Override
    protected final void onPlayerStopped() {
    }

    @Override
    protected final void onPlayerCompleted() {
    }

    @Override
    final void tryToGetAudioFocus() {
        // Requests focus only when not already held and a focus helper exists; a refused request
        // leaves focusState unchanged.
        if (this.focusState != FocusState.Focused && this.focusHelper != null && this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = FocusState.Focused;
        }
    }

    @Override
    final void handlePlay(Intent intent) {
        // A sound that is already playing starts again from the beginning
        if (this.state == PlaybackState.Playing && this.player != null && this.player.supports(PlayerControls.Action.SEEK_TO)) {
            // Seeks to 0 only when the player supports SEEK_TO; the base play handling then runs
            // in every case.
            this.player.seekTo(0);
        }
        super.handlePlay(intent);
    }
}
