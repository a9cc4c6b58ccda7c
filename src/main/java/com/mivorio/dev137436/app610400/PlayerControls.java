/*
 * Wraps one MediaPlayer together with whether it can seek; supports answers per action, and the
 * other methods pass straight to the player.
 */
package com.mivorio.dev137436.app610400;

import android.media.MediaPlayer;

/**
 * The prepared MediaPlayer of one track, with what it allows: a live stream has no position to
 * seek to.
 */
final class PlayerControls {

    enum Action {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final boolean seekable;

    PlayerControls(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    boolean supports(Action action) {
        // Every action but SEEK_TO is always supported; SEEK_TO is supported only when the object
        // was built seekable.
        return action != Action.SEEK_TO || seekable;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    void start() {
        // Skipped while already playing, so repeated start calls leave playback untouched.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    void pause() {
        mediaPlayer.pause();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        // After release the player must not be used again.
        mediaPlayer.release();
    }
}
