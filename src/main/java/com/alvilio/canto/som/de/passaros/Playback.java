/*
 * Wraps one MediaPlayer and tracks its stage in a mirror of the platform state machine. setSource
 * moves it to INITIALIZED and prepareAsync to PREPARING. The player's callbacks pass through this
 * object before reaching the caller's listeners and move it to PREPARED, COMPLETED or ERROR.
 * start, pause, seekTo and the queries first check canPerform, then do nothing or return -1 in
 * stages where the player would reject the call. setSource and then prepareAsync must come before
 * any playback command.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that knows its own state, so callers can ask whether a command is allowed
 * before issuing it instead of running into IllegalStateException.
 */
class Playback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** The player calls callers make. */
    enum Command {
        START, PAUSE, SEEK_TO, QUERY
    }

    private enum Stage {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, RELEASED
    }

    /**
     * Package-visible, so callers can reach the raw player; calls made on it directly do not
     * update the stage.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    private Stage stage = Stage.IDLE;
    /** Whether the player starts by itself once prepared. */
    boolean playWhenReady = true;

    Playback(int streamType, MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    void setSource(AssetFileDescriptor fd) throws IOException {
        try {
            // The descriptor is closed in finally even if setDataSource throws, and the stage
            // advances only when it succeeds.
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
        stage = Stage.INITIALIZED;
    }

    void setSource(String pathOrUrl) throws IOException {
        // If this throws, the stage is left unchanged.
        mediaPlayer.setDataSource(pathOrUrl);
        stage = Stage.INITIALIZED;
    }

    void prepareAsync() {
        // onPrepared later moves the stage from PREPARING to PREPARED on the callback thread.
        stage = Stage.PREPARING;
        mediaPlayer.prepareAsync();
    }

    boolean canPerform(Command command) {
        switch (command) {
            case PAUSE:
                // Pausing needs playback to have begun, so a player that is prepared but not
                // started, or has completed, is left alone.
                return stage == Stage.STARTED || stage == Stage.PAUSED;
            case START:
            case SEEK_TO:
            case QUERY:
                // COMPLETED allows START and SEEK_TO, so a finished track can be replayed or moved
                // without preparing again.
                return stage == Stage.PREPARED || stage == Stage.STARTED || stage == Stage.PAUSED
                        || stage == Stage.COMPLETED;
            default:
                return false;
        }
    }

    void start() {
        if (canPerform(Command.START)) {
            mediaPlayer.start();
            stage = Stage.STARTED;
        }
    }

    void pause() {
        if (canPerform(Command.PAUSE)) {
            mediaPlayer.pause();
            stage = Stage.PAUSED;
        }
    }

    void seekTo(int millis) {
        if (canPerform(Command.SEEK_TO)) {
            mediaPlayer.seekTo(millis);
        }
    }

    void setVolume(float volume) {
        // Allowed in every stage except RELEASED, including IDLE and ERROR.
        if (stage != Stage.RELEASED) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Position in milliseconds, -1 when the player has none. */
    int getPosition() {
        return canPerform(Command.QUERY) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when unknown. */
    int getDuration() {
        return canPerform(Command.QUERY) ? mediaPlayer.getDuration() : -1;
    }

    boolean isPrepared() {
        return canPerform(Command.QUERY);
    }

    void release() {
        if (stage != Stage.RELEASED) {
            mediaPlayer.release();
            stage = Stage.RELEASED;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        stage = Stage.PREPARED;
        // Auto-start runs before the caller's listener, so with playWhenReady true the listener
        // already sees a started player.
        if (playWhenReady) {
            start();
        }
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When onError returns false the platform also calls onCompletion; the ERROR stage stops
        // that, so a failed track never reports completion.
        if (stage == Stage.ERROR) {
            return;
        }
        stage = Stage.COMPLETED;
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The caller's return value decides whether the platform then also calls onCompletion.
        stage = Stage.ERROR;
        return errorListener.onError(mp, what, extra);
    }
}
